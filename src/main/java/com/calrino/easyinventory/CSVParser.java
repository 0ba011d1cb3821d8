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
	 * skips empty fields, so a blank name would shift location into its place. Blank lines are
	 * passed over, and fields missing from a matching line are logged as empty.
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
			    String jancd = st.hasMoreTokens() ? st.nextToken() : "";
			    // Stops at the first matching line.
			    if(jancd.equals(sJanCd)) {
				    String name = st.hasMoreTokens() ? st.nextToken() : "";
				    String location = st.hasMoreTokens() ? st.nextToken() : "";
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
