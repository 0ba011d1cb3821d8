/*
 * Provides the screen for choosing the barcode type (EAN, QR or product) and, for EAN, the digit
 * length. Picking an entry in the spinner at once writes the type to the shared Globals and shows
 * or hides the length row. The save button writes the type to tbl_setting. For EAN it also parses
 * the length and updates or inserts the 'barlength' row, then copies it into Globals. The label
 * above the spinner shows the saved type only and changes only on save.
 */
package com.calrino.easyinventory;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class BartypeActivity extends AppCompatActivity {
	/**
	 * This is the Application object shared with the other screens, and it is assigned in onCreate
	 * before any listener can run.
	 */
	Globals globals;
    private Spinner selectSpinner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bartype);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setPadding(0, 0, 0, 0);//手動でpadding設定する
		toolbar.setContentInsetsAbsolute(0, 0);//toolbarのpadding,margin解除

		globals = (Globals) getApplication();

		TextView txtLen = findViewById(R.id.txtLength);
		// The field shows the length stored in Globals, and 0 means no length limit.
		txtLen.setText(String.valueOf(globals.iBarLength));
		txtLen.setSelectAllOnFocus(true);	//テキスト入力時全選択

		FloatingActionButton fab = findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Snackbar.make(view, "Return to MainActivity", Snackbar.LENGTH_LONG).setAction("Action", null).show();
				onBackPressed();
			}
		});
		
		FloatingActionButton upt = findViewById(R.id.upt);
		assert upt != null;
		upt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MyOpenHelper helper = new MyOpenHelper(getApplicationContext());
				// The bartype row is only updated and never inserted, so it must already exist in
				// tbl_setting, unlike barlength below.
				SQLiteDatabase db = helper.getReadableDatabase();
				
				//設定保存
				db.execSQL("UPDATE tbl_setting SET intvalue = " + String.valueOf(globals.iBarType) 
						 + " WHERE keyname = 'bartype'");
				TextView txtBartype = findViewById(R.id.textBartype);
				
				// The default branch covers type 0 and also any value other than 1 or 2.
				switch(globals.iBarType) {
			    default:	//JAN
					txtBartype.setText(getString(R.string.lbl_ean_bar));
			    	TextView txtLen = findViewById(R.id.txtLength);
					// Empty or non-numeric text saves 0, no length limit.
					int iBarLength = 0;	// 桁数指定なし
					try {
						// For example, the text "13" saves 13, and "abc" leaves 0.
						iBarLength = Integer.parseInt(txtLen.getText().toString());
					} catch (NumberFormatException e) {
					}
	
					// The row count decides between UPDATE and INSERT, so 'barlength' ends up as a
					// single row either way.
					String sql = "SELECT intvalue FROM tbl_setting WHERE keyname = 'barlength'";
					Cursor cur = db.rawQuery(sql, null);
					int icnt = cur.getCount();
					cur.close();
					if(icnt > 0 ) {
						//UPDATE
						db.execSQL("UPDATE tbl_setting SET intvalue = " + String.valueOf(iBarLength) 
								 + " WHERE keyname = 'barlength'");
					} else {
						//INSERT
						db.execSQL("INSERT INTO tbl_setting(keyname, intvalue)"
								+ "VALUES('barlength'," + String.valueOf(iBarLength) + ")");
					}
					
					// Globals is set only after the database write, so other screens read the
					// length that was saved.
					globals.iBarLength = iBarLength;
			    	break;

			    // The QR and product types leave the stored barlength untouched.
			    case 1:	//QR
					txtBartype.setText(getString(R.string.lbl_qr_bar));
			    	break;
			    	
			    case 2:	//商品
					txtBartype.setText(getString(R.string.lbl_prod_bar));
			    	break;
				}
				// The database opened for this click is closed here, after all branches have run.
				db.close();
				Toast.makeText(getApplicationContext(), "Save Complete!", Toast.LENGTH_SHORT).show();
			}
		});

		// The adapter positions 0, 1 and 2 must match the iBarType values used by both switches.
		ArrayAdapter<String> adapter =new ArrayAdapter<>(this, R.layout.spinner_item);
		adapter.add(getString(R.string.lbl_ean_bar));	//JAN
		adapter.add(getString(R.string.lbl_qr_bar));	//QR
		adapter.add(getString(R.string.lbl_prod_bar));	//商品
		adapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
		selectSpinner = findViewById(R.id.Spinner01);
		
		selectSpinner.setAdapter(adapter);
		selectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent,View view, int position, long id) {
				Spinner sp = (Spinner) parent;
				LinearLayout layout = findViewById(R.id.layLength);

				switch (sp.getSelectedItemPosition()) {
				case 0:
					globals.iBarType = 0;
					layout.setVisibility(LinearLayout.VISIBLE);	//桁数表示
					break;
				case 1:
					globals.iBarType = 1;
					// INVISIBLE hides the length row but keeps its space, so the layout does not
					// shift.
					layout.setVisibility(LinearLayout.INVISIBLE);//桁数非表示
					break;
				case 2:
					globals.iBarType = 2;
					layout.setVisibility(LinearLayout.INVISIBLE);//桁数非表示
					break;
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {
				//Nothing to do
			}
		});
		
		// The listener is already attached, so restoring the selection also sets the length row's
		// visibility for the stored type.
		selectSpinner.setSelection(globals.iBarType);
		TextView txtBartype = findViewById(R.id.textBartype);
		
		switch(globals.iBarType) {
	    default:	//JAN
			txtBartype.setText(R.string.lbl_ean_bar);
	    	break;

	    case 1:	//QR
			txtBartype.setText(R.string.lbl_qr_bar);
	    	break;
	    	
	    case 2:	//商品
			txtBartype.setText(R.string.lbl_prod_bar);
	    	break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true without inflating anything shows an empty menu, so only the Up button
		// reaches onOptionsItemSelected.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet;
		switch (item.getItemId()) {
		// The Up arrow behaves like the back button.
		case android.R.id.home:
			onBackPressed();
			bRet = true;
		    break;
		default:
			bRet = super.onOptionsItemSelected(item);
		}
		return bRet;
	}
}
