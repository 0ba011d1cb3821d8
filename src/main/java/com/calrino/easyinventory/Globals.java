/*
 * Holds mutable app-wide state in an Application subclass, which activities reach by casting
 * getApplication(). The fields are package-private and not synchronized. init resets every field
 * to an empty string, zero or false. init_search clears only the lookup fields and the barcode
 * type.
 */
package com.calrino.easyinventory;

import android.app.Application;

public class Globals extends Application {
	boolean boSetMasterFile;
	String  sPathCSV;
	boolean boExistMst;
	boolean mIsBound;
	String server_type;
	String user;
	String pwd;
	String from_addr;
	String to_addr;
	String from_name;
	String sScanData;
	String formName;
	int screen_width;
	int screen_height;
	int iBarType;
	int iBarLength;
	float  scale;
	int id_data;
	int iQty;
	String folder;
	String file_name;
	String curPath;
	int file_count;
	String sJanCd;
	String sName;
	String sLocation;
	String sLine;
	
	public void init() {
		sPathCSV = "";
		boExistMst	= false;
		mIsBound = false;
		server_type ="";
		user ="";
		pwd = "";
		from_addr = "";
		to_addr = "";
		from_name = "";
		sScanData = "";
		formName = "";
		screen_width = 0;
		screen_height = 0;
		iBarType = 0;
		iBarLength = 0;
		scale = 0;
		id_data = 0;
		iQty = 0;
		folder = "";
		file_name = "";
		curPath = "";
		file_count = 0;
		sJanCd = "";
		sName = "";
		sLocation = "";
		sLine = "";
		boSetMasterFile = false;
		
	}
	
	/**
	 * Besides the lookup fields, this also sets iBarType back to 0, the EAN entry in
	 * BartypeActivity.
	 */
	public void init_search() {
		sJanCd = "";
		sName = "";
		sLocation = "";
		sLine = "";
		iBarType = 0;
	}
}
