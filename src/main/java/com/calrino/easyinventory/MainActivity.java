/*
 * Runs the main scanning screen of an inventory app. It loads the bar type, the mail account and
 * the master-file settings from the app's SQLite tables into the shared Globals object, then
 * launches a ZXing scan whose result comes back to onActivityResult. There the code's check digit
 * and optional length are verified, the code is looked up in a CSV master file, and on success
 * QuantityActivity opens. Rows in tbl_scandata are counted on screen and can be mailed through
 * AndroidSendmail, after which the table is dropped and recreated empty. onResume rebuilds the
 * SoundPool that onPause releases and re-reads the bar type label and master file, so changes made
 * in screens opened from the menu take effect on return.
 */
package com.calrino.easyinventory;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * Keeps most shared state in the Globals application object (bar type and length, mail account,
 * master file path, the last scan), and only sounds, player, scanner and layout values in its own
 * fields.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Rebuilt in every onResume and released in onPause; sound1 and sound2 are the IDs its load
     * calls return, so they are valid only for the pool that loaded them.
     */
    private SoundPool soundPool;
    /**
     * The ok sound, played after a successful send or a master-file hit.
     */
    private int sound1;
    /**
     * The error sound, played after a failed send or when the code is not in the master file.
     */
    private int sound2;

    /**
     * Scan sound effect played just before QuantityActivity opens; created once in onCreate and
     * released in onDestroy.
     */
    private MediaPlayer mPlayer;

    private Button btnScan;
    private Button btnClear;

    /**
     * Replaced by a new instance on each SCAN press.
     */
    private IntentIntegrator integrator;

    /**
     * Codes 1, 2 and 3 ask for storage, camera and internet one at a time and are answered in
     * onRequestPermissionsResult; code 9 asks for all three at once and reaches that method's
     * default branch.
     */
    private final int REQUEST_PERMISSION1 = 1;
    private final int REQUEST_PERMISSION2 = 2;
    private final int REQUEST_PERMISSION3 = 3;
    private final int REQUEST_PERMISSION9 = 9;
    /**
     * Master CSV path from tbl_master, refreshed by getMasterFile in onCreate and onResume.
     */
    private  String sPathFile ;

    /**
     * Screen width in pixels; each of the two buttons is set to half of it.
     */
    private int iScrWidth ;

    /**
     * The application object cast to Globals in onCreate; it must be set before any helper below
     * runs, since they all read or write it.
     */
    Globals globals;

    /**
     * 起動時テーブル作成
     * Create tables if not exists on launching.
     * @param savedInstanceState
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //noinspection deprecation
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        // 音声ファイルをロードする
        sound1 = soundPool.load(this, R.raw.ok_sound,1);
        sound2 = soundPool.load(this, R.raw.error_sound,1);

        // Allowing every thread-policy operation lets the database queries and file reads below
        // run on the UI thread without StrictMode penalties.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        toolbar.setPadding(0,0,0,0);
        toolbar.setContentInsetsAbsolute(0,0);

        // The cast only works when the app's application class is Globals; any other class throws
        // ClassCastException here.
        globals = ((Globals)this.getApplication());

        // Read before anything else; the result is only logged at the end of onCreate.
        boolean boPolicy =  bo_check_privacy_policy() ;

        // Android6.0以上の場合は動的な権限取得が必要
        Log.i("VERSION:", String.valueOf(android.os.Build.VERSION.SDK_INT));
        // Runtime permission prompts exist only from API 23 (Marshmallow); earlier versions grant
        // permissions at install.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // 許可されていないものを処理する
            checkPermissionAll();
        }
        // Screen metrics go to Globals for other screens; here only the width is used, halved for
        // the two buttons, so a 1080 px wide screen gives 540 px each.
        globals.scale = getResources().getDisplayMetrics().density;
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        globals.screen_width = dm.widthPixels;
        globals.screen_height = dm.heightPixels;

        iScrWidth = globals.screen_width;
        Log.i("画面の幅", String.valueOf(globals.screen_width));

        // Default account type; the mail-setting query below replaces it only with microsoft,
        // yahoo or gmail, so any other stored value leaves gmail in place.
        globals.server_type ="gmail";
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The floating button mails every stored scan; the snackbar only announces it.
                Snackbar.make(view, "Send Scan Date By Mail", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                // Scanデータ送信
                sendmail();

            }
        });

        // Must run before fn_Clear, which builds the bar-type label from the iBarType and
        // iBarLength that this loads.
        get_bartype();

        fn_Clear() ;

        // Also sets globals.boExistMst, which decides whether each scan is looked up in the master
        // file.
        sPathFile =getMasterFile() ;
        Log.i("マスターファイル",sPathFile);
        // SCANボタン
        btnScan = findViewById(R.id.btnscan);
        btnScan.setWidth(iScrWidth / 2);
        btnScan.setOnClickListener(new View.OnClickListener() {
            // ボタンをクリックすると呼ばれる
            @Override
            public void onClick(View v) {
                Log.i("BtnScan", "クリックされました！");

                // Blanks the stored-scan count while scanning; onResume or fn_Clear shows it
                // again.
                TextView txtView = findViewById(R.id.txtResult);
                txtView.setText("");

                final Resources res = getResources();
                String cameraString = "";
                // Prompt text by bar type: 1 is QR, 2 is product codes, any other value is 1D
                // codes; the next switch picks the matching ZXing formats.
                switch (globals.iBarType) {
                    case 1:
                        cameraString = res.getString(R.string.msg_qr_scan);
                        break;
                    case 2:
                        cameraString = res.getString(R.string.msg_prod_bar_scan);
                        break;
                    default:
                        cameraString = res.getString(R.string.msg_ean_scan);
                        break;
                }

                integrator = new IntentIntegrator(MainActivity.this);
                switch (globals.iBarType) {
                    case 1:
                        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
                        break;
                    case 2:
                        integrator.setDesiredBarcodeFormats(
                                IntentIntegrator.PRODUCT_CODE_TYPES);                 //JANコード
                        break;
                    default:
                        integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
                        break;
                }
                integrator.setPrompt(cameraString);
                // The scan runs in CaptureActivityPortrait with rotation locked; initiateScan
                // starts it and the result arrives in onActivityResult.
                integrator.setOrientationLocked(true);
                integrator.setCaptureActivity(CaptureActivityPortrait.class);
                integrator.initiateScan();
            }
        });
        // CLEARボタン
        btnClear = findViewById(R.id.btnClear);
        btnClear.setWidth(iScrWidth / 2);
        btnClear.setOnClickListener(new View.OnClickListener() {
            // ボタンをクリックすると呼ばれる
            @Override
            public void onClick(View v) {
                Log.i("BtnClear", "クリックされました！");
                fn_Clear() ;
            }
        });

        MyOpenHelper helper = new MyOpenHelper(getApplicationContext());
        SQLiteDatabase db = helper.getReadableDatabase();
        // Only the account row flagged selected = 1 is used; its six columns are copied to Globals
        // by the indexes of this SELECT list.
        String sql = "SELECT sv_type, user, pwd, from_addr ,to_addr ,from_name FROM tbl_mailsetting WHERE selected = 1";
        Cursor cur = db.rawQuery(sql,null);
        if (cur != null){
            cur.moveToFirst();
            switch (cur.getString(0) )
            {
                case "microsoft":
                    globals.server_type = "microsoft" ;
                    break ;
                case "yahoo" :
                    globals.server_type = "yahoo" ;
                    break ;
                case "gmail" :
                    globals.server_type = "gmail" ;
                    break ;
            }

            globals.user = cur.getString(1) ;
            globals.pwd = cur.getString(2) ;
            globals.from_addr = cur.getString(3) ;
            globals.to_addr = cur.getString(4) ;
            globals.from_name = cur.getString(5) ;
            cur.close();
        }
        db.close();
        // Shows how many scans tbl_scandata holds.
        sb_count_tbl();

        // SE読み込み
        mPlayer = MediaPlayer.create(this, R.raw.scan);

        /* プライバシーポリシー未承諾ならログを出力 */
        if ( ! boPolicy )
        {
            Log.i("終了", "プライバシーポリシー未承諾");
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause releases the pool, so it is rebuilt on every resume and the sound IDs must be
        // reloaded with it. The release frees the one that onCreate built; after onPause it does
        // nothing.
        soundPool.release();
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

        // 音声ファイルをロードする
        sound1 = soundPool.load(getApplicationContext(), R.raw.ok_sound, 0);
         sound2 = soundPool.load(getApplicationContext(), R.raw.error_sound, 0);

        // The label reads the QR or product-code prompt, or the 1D prompt followed by the required
        // length in parentheses, "(0)" when no length is set.
        TextView txtBarType = findViewById(R.id.textBarType);
        switch (globals.iBarType) {
        case 1:
            txtBarType.setText(getString(R.string.msg_qr_scan));
            break;
        case 2:
            txtBarType.setText(getString(R.string.msg_prod_bar_scan));
            break;
        default:
            txtBarType.setText(getString(R.string.msg_ean_scan)+"("+String.valueOf(globals.iBarLength)+")");
            break;
        }

        // The count may have changed in screens opened from here.
        sb_count_tbl();

        // Re-reads the master file so a change made while this screen was paused takes effect,
        // including boExistMst.
        sPathFile =getMasterFile() ;
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        Log.i("EVENTr", "on Destroy!");
        // Stops the scan effect if it is still playing, then frees the player created in onCreate.
        if(mPlayer.isPlaying()) mPlayer.stop();
        mPlayer.release();
    }
    /*******************************************************************/
    /* 名称　    ：getMasterFile()
    /* 処理内容   ：EAN 商品名取得用マスターファイル
    /*******************************************************************/
    private String getMasterFile(){

        TextView textViewLen = findViewById(R.id.textViewLen1);
        String sPath = "";
        globals.boExistMst = false ;
        // Creates and seeds tbl_master when it is absent, so the SELECT below always has a table
        // to read.
        fn_check_table("tbl_master");
        MyOpenHelper helper = new MyOpenHelper(getApplicationContext());
        SQLiteDatabase db = helper.getReadableDatabase();
        String sql = "SELECT file_name FROM tbl_master" ;
        Cursor cur = db.rawQuery(sql,null);
        if (cur != null){
            // Only the first row is read; an empty table leaves the path empty.
            boolean mov = cur.moveToFirst() ;

            if ( mov ) {
                sPath = cur.getString(0) ;
            }
            else
            {
                sPath = "" ;
                Log.i("デバッグ","onResume No current folder");
            }
        }
        cur.close();
        db.close();

        globals.file_name = sPath ;
        Log.i("マスターファイル",globals.file_name);

        textViewLen.setText(globals.file_name);

        globals.sPathCSV = globals.file_name ;
        File file = new File(globals.sPathCSV);

        Log.i("File Len =", String.valueOf(file.length()));
        // File.length() returns 0 for a missing file as well as an empty one, so both clear
        // boExistMst and show the placeholder texts; scans then skip the master lookup.
        if (file.length() > 0) {
            globals.boExistMst = true ;
        } else {
            TextView txtViewFind2 = findViewById(R.id.txtViewFind2);
            txtViewFind2.setText("]");
            textViewLen.setText("<--->");
            globals.boExistMst = false ;
        }


        return sPath;

    }

    // テーブル存在チェック（無ければtbl_masterを作成）
    public boolean fn_check_table(String _tbl_name){
        // Returns true when the named table already existed. When it did not, the statements below
        // create and seed tbl_master whatever name was passed, so the method serves only that
        // table; the one call here passes "tbl_master".
        boolean boRet = false ;
        MyOpenHelper helper = new MyOpenHelper(getApplicationContext());
        SQLiteDatabase db = helper.getReadableDatabase();

        // sqlite_master lists every schema object; COUNT(*) always yields one row, 0 or 1 for a
        // given table name.
        String sql = "select count(*) from sqlite_master where type='table' and name=?" ;
        Cursor cur = db.rawQuery(sql,new String[]{_tbl_name});
        if (cur != null){
            boolean mov = cur.moveToFirst() ;
            if ( mov ){
                int icnt = cur.getInt(0);
                if ( icnt > 0 )
                {
                    boRet = true ;
                }
                else
                {
                    boRet = false ;
                }
            }
            else
            {
                Log.i("テーブル有無",_tbl_name + "無し") ;
                boRet = false ;
            }
        }
        cur.close();
        if ( !boRet )
        {
            String sql_create = "create table IF NOT EXISTS tbl_master(" +
                    " _id integer primary key autoincrement," +
                    "folder text not null," +
                    "file_name text not null"+
                    ");" ;

            db.execSQL(sql_create);

            // The seed row names master01.csv in the Download folder; getMasterFile reads only the
            // file_name column.
            sql = "INSERT INTO tbl_master( folder,file_name)" +
                    "VALUES( '/storage/emulated/0/Download','master01.csv');";
            db.execSQL(sql);

        }
        db.close();
        return  boRet ;
    }

    // 許可されていないものを確認します。
    public void checkPermissionAll() {
        // 権限が許可されていなかった場合に許可を求めるダイアログを表示します。
        if ((PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) ||
                (PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)) ||
                (PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(this, Manifest.permission.INTERNET))
                ) {
            // If any of the three is missing, an explanation dialog comes first and its OK button
            // requests all three together under code 9; nothing is shown when all are granted.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.lbl_permission_title_all)
                    .setMessage(R.string.lbl_permission_msg_all)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                                 Manifest.permission.CAMERA,
                                                 Manifest.permission.INTERNET,
                                    },
                                    REQUEST_PERMISSION9);
                        }
                    })
                    .create()
                    .show();
        }

    }

    // 外部ストレージ読み込み
    public void checkPermission1() {

        // Requests storage read access only when it is not granted yet; an existing grant is just
        // logged.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Log.i("Debug", "外部フォルダー許可済み");
        } else {
            requestPermission1();
        }
    }

    //カメラ
    public void checkPermission2() {

        // Same pattern as checkPermission1, for the camera.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            Log.i("Debug", "カメラ許可済み");
        } else {
            requestPermission2();
        }
    }

    //インターネット
    public void checkPermission3() {

        // Same pattern as checkPermission1, for internet access.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED) {
            Log.i("Debug", "インターネット許可済み");
        } else {
            requestPermission3();
        }
    }

    /**
     *    外部ストレージ読み込み許可のパーミッションリクエスト
     */
    private void requestPermission1(){
        Log.i("1:権限のリクエスト", "外部ストレージ");
        // The rationale flag is true after an earlier denial without "don't ask again"; then a
        // dialog explains the need before the system prompt, otherwise the prompt appears at once.
        // Both paths use code 1.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.lbl_permission_title1)
                    .setMessage(R.string.lbl_permission_msg1)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[] { Manifest.permission.READ_EXTERNAL_STORAGE},
                                    REQUEST_PERMISSION1);
                        }
                    })
                    .create()
                    .show();

        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_PERMISSION1);
        }
    }

    /**
     *      カメラのパーミッションリクエスト
     */

    private void requestPermission2(){
        Log.i("1:権限のリクエスト", "カメラ");
        // Same flow as requestPermission1, with code 2.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            Log.i("2:リクエスト権限", "カメラ");
            new AlertDialog.Builder(this)
                    .setTitle(R.string.lbl_permission_title2)
                    .setMessage(R.string.lbl_permission_msg2)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(MainActivity.this, new String[] { Manifest.permission.CAMERA },
                                    REQUEST_PERMISSION2);
                        }
                    })
                    .create()
                    .show();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_PERMISSION2);
        }
    }

    /**
     *  インターネットのパーミッションリクエスト
     */

    private void requestPermission3(){
        Log.i("1:権限のリクエスト", "インターネット");
        // Same flow as requestPermission1, with code 3.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.INTERNET)) {
            Log.i("2:リクエスト権限", "インターネット");
            new AlertDialog.Builder(this)
                    .setTitle(R.string.lbl_permission_title3)
                    .setMessage(R.string.lbl_permission_msg3)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[] { Manifest.permission.INTERNET },
                                    REQUEST_PERMISSION3);
                        }
                    })
                    .create()
                    .show();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.INTERNET},
                    REQUEST_PERMISSION3);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Each single request asks for one permission, so a grant means exactly one result equal
        // to PERMISSION_GRANTED; an empty result array, as when the request is interrupted, counts
        // as a denial.
        switch (requestCode) {

            case REQUEST_PERMISSION1:
                // 外部ストレージ
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 許可された場合
                    Log.i("パーミッション結果", "外部ストレージ:許可されました。");
                } else {
                    Log.d(TAG, "onRequestPermissionsResult:" + "DENYED");
                    // After a denial the rationale flag stays true unless the user chose not to be
                    // asked again; then a retry dialog whose OK does nothing is shown, otherwise
                    // the lasting denial is only logged.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        // 権限を拒否したが、アプリがこの機能へのダイアログをリクエストすることができる
                        Log.d(TAG, "[show error]");
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.msg_permission_error1)
                                .setMessage(R.string.msg_permission_retry)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                })
                                .create()
                                .show();
                    } else {
                        // 権限が拒否された
                        Log.i("パーミッション結果", "継続的に不許可:外部ストレージ");
                    }
                }
                break;
            case REQUEST_PERMISSION2:
                // カメラ
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 許可された場合
                    Log.i("パーミッション結果", "カメラ:許可されました。");
                } else {
                    Log.d(TAG, "onRequestPermissionsResult:" + "DENYED");
                    // Same handling as the storage case, for the camera.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                        // 権限を拒否したが、アプリがこの機能へのダイアログをリクエストすることができる
                        Log.d(TAG, "[show error]");
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.msg_permission_error2)
                                .setMessage(R.string.msg_permission_retry)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                })
                                .create()
                                .show();
                    } else {
                        // 権限が拒否された
                        Log.i("パーミッション結果", "継続的に不許可:カメラ");
                    }
                }
                break;
                case REQUEST_PERMISSION3:
                    // インターネット
                    if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // 許可された場合
                        Log.i("パーミッション結果", "インターネット:許可されました。");
                    } else {
                        Log.d(TAG, "onRequestPermissionsResult:" + "DENYED");
                        // Same handling as the storage case, for internet access.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.INTERNET)) {
                            // 権限を拒否したが、アプリがこの機能へのダイアログをリクエストすることができる
                            Log.d(TAG, "[show error]");
                            new AlertDialog.Builder(this)
                                    .setTitle(R.string.msg_permission_error3)
                                    .setMessage(R.string.msg_permission_retry)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                        }
                                    })
                                    .create()
                                    .show();
                        } else {
                            // 権限が拒否された
                            Log.i("パーミッション結果", "[継続的に不許可:インターネット]");
                        }
                    }
                    break;
            default:
                // Code 9 from checkPermissionAll and any unknown code end here.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

    }

    private void  openSettings() {
        //アプリ毎の設定画面を開く
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package: URI with this app's name makes the system open this app's own details page,
        // where its permissions can be changed.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }


    @Override
    protected void onPause(){
        super.onPause();

        // リリース
        soundPool.release();

    }

    /**
     * Plays the ok sound at full left and right volume, priority 1, no loop, normal rate, then
     * blocks the calling thread for one second; an interrupt only ends the wait early.
     */
    private void playFromSoundPool1() {
// 音声ファイルを再生する

        // loadメソッドの返値で、サウンドIDを指定する
        soundPool.play(sound1, 1.0f, 1.0f, 1, 0, 1.0f);

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {}

    }

    /**
     * Same as playFromSoundPool1, with the error sound.
     */
    private void playFromSoundPool2() {
// 音声ファイルを再生する

        // loadメソッドの返値で、サウンドIDを指定する
        soundPool.play(sound2, 1.0f, 1.0f, 1, 0, 1.0f);

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {}

    }

    private void sendmail(){
        // The body holds every row of tbl_scandata in _id order, one line each, such as
        // <SCAN_DATA_START>datetime,code,3<SCAN_DATA_END>; the loop runs only while the cursor
        // moves, so an empty table leaves just the header line.
        String sScanData = "";
        MyOpenHelper helper = new MyOpenHelper(getApplicationContext());
        SQLiteDatabase db = helper.getReadableDatabase();
        String sql = "SELECT scandatetime,scandata,qty FROM tbl_scandata ORDER BY _id" ;
        Cursor cur = db.rawQuery(sql,null);
        if (cur != null){
            for (boolean mov = cur.moveToFirst(); mov; mov = cur.moveToNext()) {
                sScanData = sScanData + "<SCAN_DATA_START>" +cur.getString(0)
                        + "," + cur.getString(1)
                        + "," + String.valueOf(cur.getInt(2))
                        + "<SCAN_DATA_END>\n" ;
            }
        }
        cur.close();
        db.close();
        Log.i("DATA",sScanData);

        final TextView txtRslt = findViewById(R.id.txtResult);
        // Shown until the callback replaces it with the sent or failed message.
        txtRslt.setText(R.string.action_sending);

        /// メールの送信
        /* サーバーSMTP情報を設定 */

        String sSmtp = "" ;
        String sPort = "" ;

        // microsoft,yahoo,gmail
        // サーバーとポートで自動設定
        if ( globals.server_type.equals("microsoft"))
        {
            // Host and port depend only on the account type: microsoft uses port 587, yahoo and
            // gmail 465, and any other type leaves both empty.
            sSmtp = "smtp.live.com" ;
            sPort = "587" ;
        }

        if ( globals.server_type.equals("yahoo"))
        {
            sSmtp = "smtp.mail.yahoo.co.jp" ;
            sPort = "465" ;
        }


        if ( globals.server_type.equals("gmail"))
        {
            sSmtp = "smtp.gmail.com" ;
            sPort = "465" ;
        }

        Log.i("SendMail",sSmtp+","+ sPort +","+globals.user + "," + globals.from_name );
        // User, password and sender name come from Globals, filled in onCreate from the selected
        // tbl_mailsetting row.
        AndroidSendmail as = new AndroidSendmail(
                sSmtp,
                sPort,
                globals.user,
                globals.pwd,
                globals.from_name
        );
        /* subject / メール文 / To , From */
        String kenmei = "INVENTORY_SCAN_DATA";
        String honbun = "INVENTORY_SCAN_DATA***\n" + sScanData;
        Log.i("SendMail",globals.to_addr +","+ globals.from_addr);
        // Arguments are recipient, sender, subject, body and a callback that receives the outcome
        // as a string.
        as.SendMail(globals.to_addr,
                globals.from_addr,
                kenmei, honbun,
                new AndroidSendmail.SendMailed() {

                    @Override
                    public void onMailResult(String result) {
                        Log.i("INVENTORY Scan", result);
                        TextView txtRslt = findViewById(R.id.txtResult);
                        // Only "OK" and "NG" change the screen; any other result is just logged.
                        switch( result )
                        {
                            case "OK" :
                                txtRslt.setText(R.string.action_sent);
                                MyOpenHelper helper = new MyOpenHelper(getApplicationContext());
                                SQLiteDatabase db = helper.getReadableDatabase();
                                // After a successful send the scans are discarded by dropping
                                // tbl_scandata and recreating it with the same columns, so the
                                // next mail holds only later scans; the recreated schema must
                                // match what the rest of the app reads and writes.
                                String sql = "DROP TABLE tbl_scandata";
                                db.execSQL(sql);

                                sql = "create table IF NOT EXISTS tbl_scandata("+
                                        " _id integer primary key autoincrement,"+
                                        "scandatetime text not null,"+
                                        "scandata text not null,"+
                                        "qty integer,"+
                                        "selected integer"+
                                        ");" ;

                                db.execSQL(sql);
                                db.close();

                                playFromSoundPool1();
                                break ;
                            case "NG" :
                                txtRslt.setText(R.string.action_sent_failed);
                                playFromSoundPool2();
                                break ;
                        }
                    }
                }

        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Stays true unless the required-length check below fails; QuantityActivity opens only
        // when this and the check-digit comparison both pass.
        boolean boCheckLen = true ;
        Log.d(TAG, "onActivityResult Start");
        Log.d(TAG, "requestCode: " + requestCode + " resultCode: " + resultCode + " data: " + data);

        // parseActivityResult returns null for results that do not come from a scan started
        // through IntentIntegrator, and those go to the superclass.
        IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (intentResult == null) {
            Log.d(TAG, "Weird");
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            // Null contents mean the scanner closed without reading a code.
            if (intentResult.getContents() == null) {
                Toast.makeText(getApplicationContext(), "Cancelled Scan", Toast.LENGTH_SHORT).show();
                Log.d(TAG, "Cancelled Scan");
            } else {
                Log.d(TAG, "Scanned");
                TextView textViewScannedData = findViewById(R.id.textViewScannedData1);
                textViewScannedData.setText(intentResult.getContents());

                TextView textViewLen = findViewById(R.id.textViewLen1);

                if (textViewScannedData.getTextSize() > 0) {

                    String sData = textViewScannedData.getText().toString();
                    String sBarType = intentResult.getFormatName();
                    Log.i("Barcode Format:", sBarType);
                    // チェックデジットを再計算した値（読み取り値と比較する）
                    String sCheckDigit;
                    // sCheckDigit gets the code rebuilt from its data digits with a recomputed
                    // check digit and is compared with sData below; formats with no check here
                    // copy sData, so they always pass.
                    switch (sBarType) {
                        case "EAN_13":
                            // The first 12 digits are rebuilt into 13; 4006381333931 gives
                            // 400638133393 plus 1, which matches the scan.
                            sCheckDigit = generateEAN(sData.substring(0, 12));
                            textViewLen.setText("EAN13: C/D= " + sCheckDigit.substring(12, 13));
                            break;
                        case "EAN_8":
                            // Five leading zeros turn the 7 data digits into a 12-digit EAN-13
                            // body; the zeros add nothing and shift each digit by an odd count,
                            // keeping EAN-8 weights, and substring(5, 13) drops them: 9638507
                            // becomes 0000096385074, then 96385074.
                            sCheckDigit = "00000" + sData.substring(0, 7);
                            sCheckDigit = generateEAN(sCheckDigit).substring(5, 13);
                            textViewLen.setText("EAN8: C/D= " + sCheckDigit.substring(7, 8));
                            break;
                        case "ITF":
                            // CHECK DIGIT計算
                            if ( sData.length() == 14 ) {

                                sCheckDigit = fn_Get_CD_ITF(sData.substring(0, sData.length() - 1));
                                textViewLen.setText("ITF14: C/D= " + sCheckDigit.substring(sCheckDigit.length() - 1, sCheckDigit.length()));

                            }
                            else
                            {
                                sCheckDigit = sData;
                                textViewLen.setText("ITF: LEN = " + String.valueOf(sData.length()));
                            }
                            break ;

                        // The last character is taken as the check character and the rest is
                        // rebuilt through fn_Get_CODE39 for comparison.
                        case "CODE_39_BACK":
                            // CHECK DIGIT計算
                            sCheckDigit = fn_Get_CODE39(sData.substring(0, sData.length() - 1));
                            textViewLen.setText("CODE39: C/D= " + sCheckDigit.substring(sCheckDigit.length() - 1, sCheckDigit.length()));
                            break ;

                        // Any other format, QR codes included, gets no check here.
                        default:
                            sCheckDigit = sData;
                            textViewLen.setText("LEN = " + String.valueOf(sData.length()));


                    }

                    /** 桁数指定 */
                    if ( globals.iBarType == 0 )
                    {
                        // A length applies only when iBarType is 0 and the length is above zero:
                        // with 13 set, an 8-digit scan shows the error toast and clears
                        // boCheckLen, but the master lookup below still runs.
                        if ( globals.iBarLength > 0 ) {
                            if (globals.iBarLength != sData.length()) {
                                boCheckLen = false ;
                                String msg1 = getString(R.string.msg_err_length);
                                Toast.makeText(getApplicationContext(), msg1, Toast.LENGTH_LONG).show();

                            }
                        }
                    }

                    // The lookup runs only when getMasterFile found a non-empty file; a hit shows
                    // the row's second and third fields with the ok sound, a miss shows the
                    // not-found message with the error sound.
                    if ( globals.boExistMst ) {
                        // EAN 商品名取得
                        globals.init_search();

                        TextView textFind1 = findViewById(R.id.txtViewFind1);
                        textFind1.setText("");
                        TextView textFind2 = findViewById(R.id.txtViewFind2);
                        textFind2.setText("");
                        // readCSVFile stores a matching line in globals.sLine and leaves it
                        // untouched when nothing matches.
                        readCSVFile(globals.sPathCSV, sData);

                        if (globals.sLine != "") {
                            // A matching master row has the code, then the two texts shown
                            // here; the padding shows a missing text as empty.
                            String RowData[] = (globals.sLine + ",,").split(",", -1);

                            textFind1.setText(RowData[1]);
                            textFind2.setText(RowData[2]);
                            Log.i("下段", RowData[2]);
                            playFromSoundPool1();
                        } else {
                            textFind1.setText(R.string.msg_err01);
                            textFind2.setText("");
                            playFromSoundPool2();
                        }
                    }
                    Log.i(sData,sCheckDigit);
                    if ( sData.equals(sCheckDigit) && boCheckLen ) {

                        // The accepted code is kept in Globals for QuantityActivity, which opens
                        // next.
                        globals.sScanData = sData;
                        //MediaPlayerですよー
                        if (mPlayer.isPlaying()) mPlayer.stop();
                        mPlayer.start();

                /* DISPLAYING QUANTITY ENTRY */
                        Intent dbIntent = new Intent(this, QuantityActivity.class);
                        startActivity(dbIntent);
                    }
                    Log.i("スキャン後",sData);
                } else {
                    textViewLen.setText("---");
                }
            }
        }
    }

    // 商品名取得
    public void readCSVFile(String fileName,String sJanCd)
    {
        File file = new File(fileName);
        FileInputStream fis;

        try {
            // A missing file ends the lookup without a match, leaving globals.sLine as it was.
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }

        InputStreamReader isr;
        try {
            // "SJIS" is Java's alias for Shift_JIS; if the charset is unsupported, the stream is
            // closed and the lookup returns.
            isr = new InputStreamReader(fis,"SJIS");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            return;
        }

        BufferedReader br;
        try {
            br = new BufferedReader(isr);

            String line;
            while ( (line = br.readLine()) != null ) {
                int iPos = line.indexOf(",");
                // iPos > 0 skips lines with no comma (-1) and lines whose first field is empty
                // (0); the code must equal that first field exactly.
                if (iPos > 0) {
                    String sJan = line.substring(0, iPos);
                    if (sJan.equals(sJanCd)) {
                        Log.i("JAN", sJan);
                        globals.sLine = line;
                        // Stops at the first match, so a duplicated code resolves to its earliest
                        // line.
                        break;
                    }
                }
            }
            // Closing the BufferedReader also closes the reader and stream beneath it.
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String generateEAN(String barcode){
        int first=0;
        int second=0;

        // Only input of 7 or 12 characters gets a digit appended; any other length comes back
        // unchanged.
        if(barcode.length()==7||barcode.length()==12){
            // Each pass takes two characters, the first into first and the next into second, so
            // for 12 digits first sums positions 1, 3, ..., 11 and second sums positions 2, 4,
            // ..., 12.
            for(int counter=0;counter<barcode.length()-1;counter++){
                first+=Integer.valueOf(barcode.substring(counter,counter+1));
                counter++;
                second+=Integer.valueOf(barcode.substring(counter,counter+1));
            }
        }else{
            return barcode;
        }

        // Odd positions weigh 1 and even ones 3. (total + 9) / 10 is integer division, so
        // roundedNum is the next multiple of ten at or above total and the digit is 0 to 9; for
        // 400638133393, first 20, second 23, total 89, roundedNum 90, digit 1.
        int total=first+(3*second);
        int roundedNum=(Math.round((total+9)/10))*10;

        barcode+=String.valueOf(roundedNum-total);

        return barcode;
    }

    public static String checkSum (String code) {
        int val =0;
        int c;
        // Weighs every character but the last, 1 at even indexes and 3 at odd ones, then appends
        // (10 - sum % 10) % 10 to the whole input, so the result is one character longer; a sum of
        // 89 gives 1, a sum of 90 gives 0, and a non-digit throws NumberFormatException.
        for(int i = 0; i < code.length()-1; i++ ) {
            c = Integer.parseInt(""+code.charAt(i));
            val += c * (i % 2 == 0 ? 1 : 3);
        }
        int checksum_digit = (10-(val%10)) % 10;
        return code+String.valueOf(checksum_digit);
    }

    // ＩＴＦチェックデジットを計算
    private String fn_Get_CD_ITF(String _sBarcode)
    {
        int even = 0;
        int odd = 0;

        // Callers pass the 13 data digits of an ITF-14. The leading "0" makes the string 14
        // characters before it is split. split("") gives no leading empty string, so codes[i] is
        // at 1-based position i+1: odd indexes hold the even positions, weighted 3.
        String sITF14 = "0" + _sBarcode ;
        Log.i("ITF入力",_sBarcode);
        String[] codes = sITF14.split("");
        for (int i = 1; i < codes.length; i++) {
            if(i % 2 == 1) {
                even += Integer.parseInt(codes[i]);
            } else {
                odd  += Integer.parseInt(codes[i]);
            }
        }

        // Only the last digit d of the weighted sum matters: a nonzero d gives 10 - d and zero
        // stays 0. For 0123456789012 the weight-3 digits sum to 22 and the others to 26, so 22*3 +
        // 26 = 92 and the result is 01234567890128.
        String tmp = Integer.toString(even*3+odd);
        int checkDigit = Integer.parseInt(tmp.substring(tmp.length() - 1 , tmp.length()));
        if ( checkDigit > 0 ) {
            checkDigit = 10 - checkDigit;
        }
        return _sBarcode + String.valueOf(checkDigit);
    }

    private String fn_Get_CODE39(String _sBarcode){
        // onActivityResult compares the string returned here with the full scanned code.
        return Modulus43Utils.addCheckDigit(_sBarcode);

    }

    private void get_bartype()
    {
        MyOpenHelper helper = new MyOpenHelper(getApplicationContext());
        SQLiteDatabase db = helper.getReadableDatabase();

        // Creates tbl_setting if needed, so the reads below work on a fresh database.
        String sql_cr = "create table IF NOT EXISTS tbl_setting(" +
                "_id integer primary key autoincrement," +
                "keyname text not null," +
                "intvalue integer," +
                "strvalue text" +
                ");" ;

        db.execSQL(sql_cr);

        String sql = "SELECT intvalue FROM tbl_setting WHERE keyname == 'bartype'" ;
        Cursor cur = db.rawQuery(sql,null);
        if (cur != null){
            boolean mov = cur.moveToFirst() ;
            // A missing bartype row is written as 1 (QR) so the default persists; a missing
            // barlength row below gets 0, which turns off the length check in onActivityResult.
            if ( mov ) {
                globals.iBarType = cur.getInt(0);
            }
            else
            {
                globals.iBarType = 1 ; // DEFOULT QRコード
                sql_cr = "INSERT INTO tbl_setting(keyname, intvalue)VALUES('bartype',1);" ;
                db.execSQL(sql_cr);
            }
        }
        cur.close();

        sql = "SELECT intvalue FROM tbl_setting WHERE keyname == 'barlength'" ;
        cur = db.rawQuery(sql,null);
        if (cur != null){
            boolean mov = cur.moveToFirst() ;
            if ( mov ) {
                globals.iBarLength = cur.getInt(0);
            }
            else
            {
                globals.iBarLength = 0 ; // 桁数指定なし
                sql_cr = "INSERT INTO tbl_setting(keyname, intvalue)VALUES('barlength',0);" ;
                db.execSQL(sql_cr);
            }
        }
        cur.close();

        db.close() ;

        // The toast names the active mode; in 1D mode it adds the required length after ">".
        switch (globals.iBarType) {
            case 1:
                Toast.makeText(getApplicationContext(), getString(R.string.lbl_qr_bar), Toast.LENGTH_SHORT).show();
                break;
            case 2:
                Toast.makeText(getApplicationContext(), getString(R.string.lbl_prod_bar), Toast.LENGTH_SHORT).show();

                break;
            default:
                Toast.makeText(getApplicationContext(), getString(R.string.lbl_ean_bar) + ">"+String.valueOf(globals.iBarLength), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean bRet = true ;
        int id = item.getItemId();



        if ( id == R.id.action_settings )
        {
            // メール
            Intent dbIntent = new Intent(this, SettingActivity.class);
            startActivity(dbIntent);

        }
        else if ( id == R.id.action_bartype){
            /* Activityに画面推移 */
            Intent dbIntent = new Intent(this, BartypeActivity.class);
            startActivity(dbIntent);


        }
        else if ( id == R.id.action_datalist){

            Intent dbIntent = new Intent(this, DataListActivity.class);
            startActivity(dbIntent);

        }
        else if ( id == R.id.action_master){

            // Reset before the file list opens; the master path is read again from tbl_master in
            // onResume when this screen returns.
            globals.boSetMasterFile = false ;
            Intent dbIntent = new Intent(this, ListFileActivity.class);
            startActivity(dbIntent);

        }

        else if ( id == R.id.action_app_setting){

            openSettings() ;

        }
        else if ( id == R.id.action_policy){

            Intent dbIntent = new Intent(this, PolicyActivity.class);
            startActivity(dbIntent);

        }
        else if ( id == R.id.action_quit)
        {
            // Closes this activity; onDestroy then releases the media player.
            finish() ;
        }
        else
        {

            bRet = super.onOptionsItemSelected(item) ;

        }

        return bRet;
    }

    private void fn_Clear() {
        TextView textViewScannedData = findViewById(R.id.textViewScannedData1);
        textViewScannedData.setText("");
        TextView textViewLen = findViewById(R.id.textViewLen1);
        textViewLen.setText("");
        textViewLen.setText("LEN = 0");

        /* CHECK BAR-TYPE */
        TextView txtBarType = findViewById(R.id.textBarType);
        switch (globals.iBarType) {
            case 1:
                txtBarType.setText(getString(R.string.msg_qr_scan));
                break;
            case 2:
                txtBarType.setText(getString(R.string.msg_prod_bar_scan));
                break;
            default:
                txtBarType.setText(getString(R.string.msg_ean_scan)+"("+String.valueOf(globals.iBarLength)+")");
                break;
        }

        // Also resets txtResult to the stored-scan count, replacing any send status.
        sb_count_tbl() ;
    }
    // scandataの件数取得
    private void sb_count_tbl(){
        final TextView txtResult = findViewById(R.id.txtResult);
        // Cleared first so it stays blank if no row comes back; COUNT(*) returns one row, so the
        // count shows, 0 for an empty table.
        txtResult.setText("");
        MyOpenHelper helper = new MyOpenHelper(getApplicationContext());
        SQLiteDatabase db = helper.getReadableDatabase();
        String sql = "SELECT COUNT(*) FROM tbl_scandata" ;
        Cursor cur = db.rawQuery(sql,null);
        if (cur != null){
            boolean mov = cur.moveToFirst() ;
            if ( mov ){
                int iCount = cur.getInt(0);
                txtResult.setText(String.valueOf(iCount));
            }

        }
        cur.close();
        db.close();
    }

    private boolean bo_check_privacy_policy()
    {
        boolean boRet = false ;
        MyOpenHelper helper = new MyOpenHelper(getApplicationContext());
        SQLiteDatabase db = helper.getReadableDatabase();
        // True only when a 'policy' row exists with intvalue 1; a missing row or any other value
        // means not accepted.
        String sql = "SELECT keyname,intvalue FROM tbl_setting WHERE keyname = 'policy'" ;
        Cursor cur = db.rawQuery(sql,null);
        if (cur != null){
            boolean mov = cur.moveToFirst() ;
            if ( mov ) {
                int iValue = cur.getInt(1) ;
                if ( iValue == 1 )
                {
                    boRet = true ;
                }
            }
        }
        else
        {
            sql = "INSERT INTO tbl_setting(keyname, intvalue)VALUES('policy',0);" ;
            db.execSQL(sql);
        }
        cur.close();
        db.close();
        if ( boRet ) {
            Log.i("ポリシー", "承諾済");
        }
        else
        {
            Log.i("ポリシー", "未承諾");
        }

        return boRet ;
    }
}
