/*
 * Shows every row of tbl_scandata in _id order as a row of views built in code. Each row has a
 * left column with the padded id, the time and quantity, and the scanned data, and a right column
 * holding a delete button. dispData reads the screen width and scale from Globals to split each
 * row's width. A delete click stores the row id in Globals, asks for confirmation, removes the row
 * and rebuilds the whole list. Each query or delete opens and closes its own database handle on
 * the UI thread.
 */
package com.calrino.easyinventory;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

public class DataListActivity extends AppCompatActivity {
	Globals globals;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_datalist);
		
		// StrictModeを解除
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		// Allowing everything on this thread lets the database reads and deletes below run on the
		// UI thread without StrictMode penalties.
		StrictMode.setThreadPolicy(policy);
		
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        /*タイトル*/
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns the bar set from the toolbar just above.
        actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		toolbar.setPadding(0, 0, 0, 0);//手動でpadding設定する
		toolbar.setContentInsetsAbsolute(0, 0);//toolbarのpadding,margin解除

		/* グローバル変数 */
		globals = (Globals) getApplication();			//グローバル変数

		// The list is built once here and rebuilt only after a delete.
		dispData();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			bRet = true;
		    break;
		default:
			bRet = super.onOptionsItemSelected(item);
		}
		return bRet;
	}

	private void dispData() {
		//サイズ
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_delete);
		// The right column is as wide as the delete icon times globals.scale; for example, a width
		// of 48 and a scale of 1.5 give 72.
		float fWidth = bitmap.getWidth() * globals.scale;
		Log.i("幅右",String.valueOf((int)fWidth));
		// The left column gets the rest of the screen minus 6; for example, a width of 1080 and an
		// icon width of 72 give 1002.
		int iWidthLeft = globals.screen_width - (int)fWidth - 6;
		Log.i("幅左",String.valueOf(iWidthLeft));

		//レイアウトクリア
		LinearLayout layout = findViewById(R.id.layout_top);
		// Removing the old rows first keeps a rebuild after a delete from showing rows twice.
		layout.removeAllViews();

		//DB検索
		MyOpenHelper helper = new MyOpenHelper(this);
		SQLiteDatabase db = helper.getReadableDatabase();
		String sql = "SELECT _id,scandatetime,scandata,qty FROM tbl_scandata ORDER BY _id";
		Cursor cur = db.rawQuery(sql, null);


		if (cur != null) {
			boolean mov = cur.moveToFirst();
			while (mov) {
				//横レイアウト自動調整を最上位に格納
				LinearLayout lay_hz_top = new LinearLayout(this);
				lay_hz_top.setOrientation(LinearLayout.HORIZONTAL);
				// レイアウトに対するパラメータ設定
				lay_hz_top.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				lay_hz_top.setHorizontalGravity(Gravity.LEFT);

				//横レイアウト自動調整を左に格納
				LinearLayout layLeft = new LinearLayout(this);
				layLeft.setOrientation(LinearLayout.VERTICAL);
				// レイアウトに対するパラメータ設定
				layLeft.setLayoutParams(new LayoutParams(iWidthLeft, LayoutParams.WRAP_CONTENT));
				layLeft.setHorizontalGravity(Gravity.LEFT);

				LinearLayout layoutId = new LinearLayout(this);
				layoutId.setOrientation(LinearLayout.HORIZONTAL);
				// レイアウトに対するパラメータ設定
				layoutId.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				layoutId.setHorizontalGravity(Gravity.LEFT);

				TextView txtId = new TextView(this);
				// The id is zero-padded to four digits, so 7 becomes "0007", while 12345 stays
				// five digits.
				txtId.setText(String.format("%04d", cur.getInt(0)));
				txtId.setTextColor(Color.rgb(255, 255, 255));
				txtId.setBackgroundColor(Color.rgb(00, 00, 00));
				txtId.setGravity(Gravity.CENTER);
				txtId.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);//等幅、ボールド
				txtId.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
				txtId.setPadding(4, 0, 4, 0);//空白移動
				// レイアウトに登録
				layoutId.addView(txtId);
				// 独自のマージンを設定
				ViewGroup.LayoutParams lpId = txtId.getLayoutParams();
				// The cast works because addView gave txtId a LinearLayout.LayoutParams, which is
				// a MarginLayoutParams.
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)lpId;
				mlp.setMargins(2,0,2, 0);
				txtId.setLayoutParams(mlp);

				// layoutTime is given a weight of 1, so it fills the width left after the id cell.
				LinearLayout layoutTime = new LinearLayout(this);
				layoutTime.setOrientation(LinearLayout.HORIZONTAL);
				// レイアウトに対するパラメータ設定
				layoutTime.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
				layoutTime.setHorizontalGravity(Gravity.LEFT);
				layoutTime.setBackgroundColor(Color.rgb(00, 00, 205));

				// 横レイアウトに貼り付けるテーブルのTextView(日時)
				TextView txtTime = new TextView(this);
				// The first 11 characters of scandatetime are dropped, so a shorter value throws
				// here; %6d right-aligns the quantity, so 5 becomes "     5".
				txtTime.setText(cur.getString(1).substring(11) + " ,QTY = " + String.format("%6d", cur.getInt(3)));
				txtTime.setTextColor(Color.rgb(255, 255, 255));
				txtTime.setBackgroundColor(Color.rgb(00, 00, 205));
				txtTime.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				txtTime.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);//等幅、ボールド
				txtTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
				// Next, txtTime gets the same mlp object as txtId, so the two views share one
				// params instance with margins of 2, 0, 2, 0.
				txtTime.setPadding(4, 0, 4, 0);//空白移動

				// レイアウトに登録
				layoutTime.addView(txtTime);
				// 独自のマージンを設定
				txtTime.setLayoutParams(mlp);

				// 横レイアウトをテーブルに登録
				layoutId.addView(layoutTime);
				// レイアウトをテーブルに登録
				layLeft.addView(layoutId);
				// ビューのレイアウト情報を取得
				ViewGroup.LayoutParams lpLayoutId = layoutId.getLayoutParams();
				// ビューのレイアウト情報をマージンレイアウトに型変換する
				ViewGroup.MarginLayoutParams mlpLayoutId = (ViewGroup.MarginLayoutParams) lpLayoutId;
				// 上下左右のマージンを設定
				mlpLayoutId.setMargins(1, 2, 1, 2);
				// マージンをテーブルに設定
				layoutId.setLayoutParams(mlpLayoutId);


				LinearLayout layoutData = new LinearLayout(this);
				layoutData.setOrientation(LinearLayout.HORIZONTAL);
				// レイアウトに対するパラメータ設定
				layoutData.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				layoutData.setHorizontalGravity(Gravity.LEFT);
				layoutData.setBackgroundColor(Color.rgb(70, 130, 180));

				// 横レイアウトに貼り付けるテーブルのTextView(バーコードデータ)
				TextView txtData = new TextView(this);
				txtData.setText(cur.getString(2));
				txtData.setTextColor(Color.rgb(255, 255, 255));
				txtData.setBackgroundColor(Color.rgb(70, 130, 180));
				txtData.setGravity(Gravity.TOP | Gravity.LEFT);
				txtData.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);//等幅、ボールド
				txtData.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
				txtData.setPadding(4, 0, 4, 0);//空白移動

				// レイアウトに登録
				layoutData.addView(txtData);
				// 独自のマージンを設定
				txtData.setLayoutParams(mlp);

				// 横レイアウトをテーブルに登録
				layoutData.setLayoutParams(mlpLayoutId);
				// layoutData was just given layoutId's own params object, so both rows share
				// margins of 1, 2, 1, 2 and full width.
				layLeft.addView(layoutData);
				lay_hz_top.addView(layLeft);

				//右：削除ボタン
				LinearLayout lay_right = new LinearLayout(this);
				lay_right.setOrientation(LinearLayout.VERTICAL);

				// レイアウトに対するパラメータ設定
				lay_right.setLayoutParams(new LayoutParams((int)fWidth,  LayoutParams.MATCH_PARENT));
				lay_right.setGravity(Gravity.CENTER);
				lay_right.setBackgroundColor(Color.rgb(119, 136, 153));

				//削除ボタン
				ImageButton imgBtnDel = new ImageButton(this);
				imgBtnDel.setImageResource(android.R.drawable.ic_menu_delete);
				// The tag carries the row's _id, because the cursor has moved on by the time the
				// click arrives.
				imgBtnDel.setTag(cur.getInt(0));
				imgBtnDel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//削除ボタン
						int iTag = (int) v.getTag();
						// The OK handler below reads globals.id_data rather than iTag, so this
						// value must stay set until the dialog closes.
						globals.id_data = iTag;
						Log.i("削除ボタン", String.valueOf(iTag));

						//アラート
						AlertDialog.Builder alertDialog=new AlertDialog.Builder(DataListActivity.this);
						alertDialog.setTitle(getString(R.string.msg_delete));
						alertDialog.setMessage(getString(R.string.ask_delete));
						alertDialog.setPositiveButton("OK",new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//OKの場合
								deleteData(globals.id_data);
								// After the delete, the whole list is rebuilt from the database
								// instead of removing a single row.
								dispData();
							}
						});
						alertDialog.setNegativeButton("CANCEL",new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//キャンセルの場合
							}
						});
						alertDialog.create().show();
					}
				});
				lay_right.addView(imgBtnDel);
				// 最上位に右レイアウトを登録
				lay_hz_top.addView(lay_right);
				//マージン
				// ビューのレイアウト情報を取得
				ViewGroup.LayoutParams lpLayRight = lay_right.getLayoutParams();
				// ビューのレイアウト情報をマージンレイアウトに型変換する
				ViewGroup.MarginLayoutParams mlpLayRight = (ViewGroup.MarginLayoutParams) lpLayRight;
				// 上下左右のマージンを設定
				mlpLayRight.setMargins(2, 2, 2, 2);
				// マージンをテーブルに設定
				lay_right.setLayoutParams(mlpLayRight);

				// レイアウトに登録
				layout.addView(lay_hz_top);

				// 次のレコードへ
				mov = cur.moveToNext();
			}
		}
		// カーソルを閉じる
		cur.close();
		// The cursor is closed before the database, and both are closed once per call.
		db.close();
	}

	private void deleteData(int _id) {
		MyOpenHelper helper = new MyOpenHelper(this);
		SQLiteDatabase db = helper.getReadableDatabase();
		// _id is an int, so the statement holds only digits.
		db.execSQL("DELETE FROM tbl_scandata WHERE _id = " + String.valueOf(_id) + ";");
		db.close();
	}
}
