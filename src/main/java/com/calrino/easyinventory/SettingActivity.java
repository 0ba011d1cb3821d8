package com.calrino.easyinventory;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class SettingActivity extends AppCompatActivity {
    Globals globals;
    private Spinner selectSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        if(toolbar != null) {
            setSupportActionBar(toolbar);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setPadding(0, 0, 0, 0);//for tab otherwise give space in tab
        toolbar.setContentInsetsAbsolute(0,0);

        globals = (Globals) getApplication();

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Return to MainActivity", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                onBackPressed();
            }
        });

        FloatingActionButton upt = findViewById(R.id.upt);
        assert upt != null;
        upt.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                fn_Save_DB();
            }
        });

        // The add order fixes the spinner positions. The switch in onItemSelected and the
        // setSelection calls on the loaded row both depend on it.
        ArrayAdapter<String> adapter = new ArrayAdapter<> (this, R.layout.spinner_item);
        adapter.add("gmail");
        adapter.add("microsoft");
        adapter.add("yahoo");
        adapter.setDropDownViewResource(R.layout.spinner_drop_down_item);

        selectSpinner = findViewById(R.id.Spinner01);
        selectSpinner.setAdapter(adapter);
        selectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // スピナーから項目を取得.
                Spinner spinner = (Spinner)parent;
                // Shows the selected position as a number, for example "1" for microsoft.
                String item = String.valueOf(spinner.getSelectedItemPosition());
                showToast(item);
                TextView txtMailSvr = findViewById(R.id.textMailServer);

                // Positions must follow the adapter.add order above: 0 gmail, 1 microsoft, 2
                // yahoo. server_type set here is what fn_Save_DB writes to sv_type.
                switch (spinner.getSelectedItemPosition()) {
                    case 0:
                        txtMailSvr.setText("smtp.gmail.com:465");
                        globals.server_type = "gmail";
                        break;
                    case 1:
                        txtMailSvr.setText("smtp.live.com:587");
                        globals.server_type = "microsoft";
                        break;
                    case 2:
                        txtMailSvr.setText("smtp.mail.yahoo.co.jp:465");
                        globals.server_type = "yahoo";
                        break;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapter) {

            }
        });

        //メールアドレス、パスワード、送信元アドレス、送信先アドレス
        EditText txtUsr = findViewById(R.id.textUser);
        EditText txtPwd = findViewById(R.id.textPwd);
        EditText txtFrom= findViewById(R.id.textFrom);
        EditText txtTo= findViewById(R.id.textTo);
        EditText txtFromName= findViewById(R.id.textFromName);

        // db ,open
        //tbl_mailsetting テーブルからデータ取得
        SQLiteDatabase db;
        Cursor cur;

        MyOpenHelper helper = new MyOpenHelper(getApplicationContext());
        db = helper.getReadableDatabase();

        String sql = "SELECT sv_type, user, pwd, from_addr ,to_addr ,from_name " +
                "FROM tbl_mailsetting WHERE selected = 1";
        cur = db.rawQuery(sql, null);
        if (cur != null) {
            // Only the first matching row is loaded into globals and the form.
            cur.moveToFirst();
            // An sv_type other than the three names leaves the spinner and server_type as they
            // were.
            switch (cur.getString(0)){
                case "gmail":
                    globals.server_type ="gmail";
                    selectSpinner.setSelection(0);
                    break;
                case "microsoft":
                    globals.server_type ="microsoft";
                    selectSpinner.setSelection(1);
                    break;
                case "yahoo":
                    globals.server_type ="yahoo";
                    selectSpinner.setSelection(2);
                    break;
            }
            // Column indexes follow the SELECT list order: 1 user, 2 pwd, 3 from_addr, 4 to_addr,
            // 5 from_name.
            globals.user        = cur.getString(1);
            globals.pwd         = cur.getString(2);
            globals.from_addr   = cur.getString(3);
            globals.to_addr     = cur.getString(4);
            globals.from_name   = cur.getString(5);

            // GUIに反映
            txtUsr.setText(globals.user);
            txtPwd.setText(globals.pwd);
            txtFrom.setText(globals.from_addr);
            txtTo.setText(globals.to_addr);
            txtFromName.setText(globals.from_name);
            cur.close();
        }

        db.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_setting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_save){
            // Unlike home, this branch does not return early, so the result comes from super.
            fn_Save_DB();
        }

        return super.onOptionsItemSelected(item);
    }


    /*
     * データを保存する。
     */
    private void fn_Save_DB(){
        //UI
        EditText txtUsr = findViewById(R.id.textUser);
        EditText txtPwd = findViewById(R.id.textPwd);
        EditText txtFrom= findViewById(R.id.textFrom);
        EditText txtTo= findViewById(R.id.textTo);
        EditText txtFromName= findViewById(R.id.textFromName);

        //GUIの値
        globals.user        = txtUsr.getText().toString();
        globals.pwd         = txtPwd.getText().toString();
        globals.from_addr   = txtFrom.getText().toString();
        globals.to_addr     = txtTo.getText().toString();
        globals.from_name   = txtFromName.getText().toString();

        //db open
        SQLiteDatabase db;

        MyOpenHelper helper = new MyOpenHelper(getApplicationContext());
        db = helper.getReadableDatabase();

        //メールアドレス、パスワード、送信元アドレス、送信先アドレス
        String sSQL = "UPDATE tbl_mailsetting " +
                      "SET sv_type = ?" +
                      ",user = ?" +
                      ",pwd = ?" +
                      ",from_addr = ?" +
                      ",to_addr = ?" +
                      ",from_name = ?" +
                      " WHERE selected = 1";

        Log.i("SQL", sSQL);
        // Array order must match the placeholders: sv_type, user, pwd, from_addr, to_addr,
        // from_name.
        db.execSQL(sSQL, new Object[]{globals.server_type, globals.user, globals.pwd,
                globals.from_addr, globals.to_addr, globals.from_name});

        db.close();

        //メッセージ表示
        Toast.makeText(this, getString(R.string.msg_saved), Toast.LENGTH_LONG).show();
        // Leaves the screen after every save, whether started by the button or the menu.
        onBackPressed();
    }

    /*
        デバッグ用
     */
    private void showToast(String str){
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }

    /**
     * True only when num parses as an int. "12" gives true. "1.5", "", null and values outside int
     * range give false.
     */
    public boolean isNumber(String num) {
        boolean ret = false;
        try {
            Integer.parseInt(num);
            ret = true;
        } catch (NumberFormatException e) {
        }
        return ret;
    }
}
