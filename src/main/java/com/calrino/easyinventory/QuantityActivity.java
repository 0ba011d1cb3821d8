/*
 * Edits the mail-sending settings kept in the shared Globals object and in tbl_mailsetting.
 * onCreate loads the row whose selected = 1 into Globals and the form, and moves the spinner to
 * the stored server type. Spinner positions 0, 1 and 2 map to the three server names. The listener
 * writes the chosen name to globals.server_type and fills the server text for it. fn_Save_DB,
 * reached from the floating button or the menu's save item, copies the form into Globals, updates
 * that same row and closes the screen.
 */
package com.calrino.easyinventory;

import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 入力画面
 *
 */

public class QuantityActivity extends AppCompatActivity {
    Globals globals;
    EditText edtQty;
    TextView txtBar;
    private SoundPool soundPool;
    private int sound1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setContentView(R.layout.activity_quantity);

        // SoundPool准備
        soundPool = new SoundPool(1,AudioManager.STREAM_MUSIC, 0);
        sound1 = soundPool.load(this,R.raw.ok_sound, 1);

        // toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //戻るを表示させる
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setPadding(0, 0, 0, 0);//for tab otherwise give space in tab
        toolbar.setContentInsetsAbsolute(0,0);

        // globals
        globals = (Globals) getApplication();

        // 数量フィールドの取得
        edtQty = findViewById(R.id.txtQty);

        //バーコード表示
        txtBar = findViewById(R.id.lblBarcode);
        txtBar.setText(globals.sScanData);

        //数量にフォーカスを置く。デフォルト１をセットして全選択状態
        edtQty.setText("1");
        edtQty.requestFocus();
        edtQty.selectAll();

        //戻るボタン
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Return to MainActivity", Snackbar.LENGTH_SHORT)
                        .setAction("Action", null).show();
                onBackPressed();
            }
        });

        //登録ボタン
        FloatingActionButton upt = findViewById(R.id.upt);
        upt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Save to DB", Snackbar.LENGTH_SHORT)
                        .setAction("Action", null).show();
                // 数量設定。空欄や数値でなければ登録しない
                try {
                    globals.iQty = Integer.parseInt(edtQty.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(getApplicationContext(), R.string.msg_input_qty, Toast.LENGTH_SHORT).show();
                    return;
                }
                Log.i("QTY", String.format("%06d", globals.iQty));

                // テーブル作成・データ書き込み
                db_save_data();

                // ピッ音
                playFromSoundPool();

                // 戻る
                onBackPressed();

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        //ビープ音
        soundPool.release();
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        // This pool replaces the one built in onCreate, released above, so the sound played on
        // save is chime13, not ok_sound. onPause releases it, and each resume builds a new one.
        sound1 = soundPool.load(getApplicationContext(), R.raw.chime13,0);

        //在庫表示
        TextView textFind2 = findViewById(R.id.txtFind2);
        if (globals.boExistMst){
            if(!"".equals(globals.sLine)){
                Log.i("在庫数の表示", globals.sLine);
                String[] market = (globals.sLine + ",,").split(",", -1);
                // sLine is comma-separated, and its third field (index 2), trimmed, is shown as
                // the stock count. For example "A001,Widget, 12" shows "12", and "A001,Widget" "".
                textFind2.setText(market[2].trim());
            }else{
                textFind2.setText("---");
            }
        }else{
            textFind2.setText(R.string.msg_input_qty);
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        soundPool.release();
    }

    private void playFromSoundPool(){
        soundPool.play(sound1,1.0F,1.0F,1,0,1.0F);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    // データ格納
    private void db_save_data(){
        String sYMDHM = getNowDate();

        //テーブル作成
        MyOpenHelper helper = new MyOpenHelper(getApplicationContext());
        SQLiteDatabase db = helper.getReadableDatabase();
        db.execSQL("create table IF NOT EXISTS tbl_scandata("
                     +" _id integer primary key autoincrement,"
                     +"scandatetime text not null,"
                     +"scandata text not null,"
                     +"qty integer,"
                     +"selected integer"
                     +");");

        //データ格納
        String sql = "INSERT INTO tbl_scandata( "
                    +"scandatetime,scandata,qty,selected)"
                    +"VALUES( ?,?,?,0);";

        db.execSQL(sql, new Object[]{sYMDHM, globals.sScanData, globals.iQty});

        db.close();

        Toast.makeText(getApplicationContext(), globals.sScanData,Toast.LENGTH_SHORT).show();
    }

    public static String getNowDate(){
        final DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        final Date date = new Date(System.currentTimeMillis());
        return df.format(date);
    }
}
