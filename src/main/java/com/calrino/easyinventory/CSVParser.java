package com.calrino.easyinventory;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class CSVParser {
	/**
	 * Finds sJanCd in the first column of an asset CSV. A match is only logged. StringTokenizer
	 * skips empty fields, so a blank name would shift location into its place.
	 */
	public static void parse(Context context, String sPathCSV, String sJanCd) {
		AssetManager assetManager   = context.getResources().getAssets();
		try {
			Log.i("Path", sPathCSV);
			InputStream is = assetManager.open(sPathCSV);
			InputStreamReader inputStreamReader = new InputStreamReader(is);
			BufferedReader bufferReader = new BufferedReader(inputStreamReader);
			String line;

			while((line = bufferReader.readLine()) != null) {
			    StringTokenizer st = new StringTokenizer(line, ",");
			    String jancd = st.nextToken();
			    // Stops at the first matching line.
			    if(jancd.equals(sJanCd)) {
				    String name = st.nextToken();
				    String location = st.nextToken();
				    Log.i("find", jancd + "," + name + "," + location);
				    break;
			    }
			}
			bufferReader.close();
		} catch( IOException e ) {
            e.printStackTrace();
    }
		
	}

}
