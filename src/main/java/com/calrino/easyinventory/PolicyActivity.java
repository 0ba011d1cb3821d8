/*
 * Shows whether the user has agreed to the privacy policy and lets them agree or decline. The
 * agreement is stored as intvalue 1 in the tbl_setting row whose keyname is 'policy'. Agree writes
 * that value and Decline writes nothing. Both buttons and the toolbar's up arrow close the screen
 * with onBackPressed.
 */
package com.calrino.easyinventory;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class PolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //余白削除
        toolbar.setPadding(0, 0, 0, 0);
        // Removes the toolbar's default left and right insets so its content starts at the edge.
        toolbar.setContentInsetsAbsolute(0, 0);


        boolean boPol = false;
        // Reading the state also creates the 'policy' row on first visit, so the UPDATE in the
        // Agree handler has a row to change.
        boPol = bo_check_privacy_policy();

        //同意状況
        TextView txvResult = findViewById(R.id.txvResult);
        if(boPol){
            txvResult.setText(R.string.lblAgree);
        }else {
            txvResult.setText(R.string.lblDeny);
        }

        Button btnAgree = findViewById(R.id.btnAgree);
        btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("btnAgree", "クリックされました！");
                MyOpenHelper helper = new MyOpenHelper(getApplicationContext());
                SQLiteDatabase db = helper.getReadableDatabase();
                // Sets every 'policy' row to 1; nothing in this activity ever sets it back to 0.
                db.execSQL("UPDATE tbl_setting SET intvalue = 1 WHERE keyname = 'policy';");
                db.close();

                Toast.makeText(getApplicationContext(), getString(R.string.lblAgree), Toast.LENGTH_SHORT).show();
                onBackPressed();
            }
        });

        Button btnDeny = findViewById(R.id.btnDeny);
        // Decline only shows a toast and closes; it leaves the stored value as it is.
        btnDeny.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("btnAgree", "クリックされました！");

                Toast.makeText(getApplicationContext(), getString(R.string.lblDeny), Toast.LENGTH_SHORT).show();
                onBackPressed();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true if any 'policy' row has intvalue 1. When no row exists it inserts one with 0
     * and returns false, so the first visit always reads as not agreed.
     */
    private boolean bo_check_privacy_policy(){
        boolean boRet = false;
        int iValue = 0;

        MyOpenHelper helper = new MyOpenHelper(getApplicationContext());
        SQLiteDatabase db = helper.getReadableDatabase();

        Log.i("同意チェック", "SELECT");
        //同意チェックを取得する
        String sql = "SELECT keyname,intvalue FROM tbl_setting WHERE keyname = 'policy'";
        Cursor cur = db.rawQuery(sql, null);

        if (cur != null && cur.getCount() > 0) {
            boolean mov = cur.moveToFirst();

            // Goes through every matching row, so one row with 1 among several makes the result
            // true.
            while (mov) {
                iValue = cur.getInt(1);
                if (iValue == 1){
                    boRet = true;
                }
                mov = cur.moveToNext();
            }
            // Logs only the last row's value.
            Log.i("同意チェック", String.valueOf(iValue));

        }else{
            //レコードがなければ、ここで同意チェックのレコードを作成する
            db.execSQL("INSERT INTO tbl_setting(keyname, intvalue)VALUES('policy',0);");
            Log.i("同意チェック", "新規レコード作成");
        }
        cur.close();
        db.close();

        if(boRet){
            Log.i("ポリシー", "承諾済");
        }else {
            Log.i("ポリシー", "未承諾");
        }

        return boRet;
    }

}
