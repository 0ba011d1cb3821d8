/*
 * Shows a folder browser that lists subfolders and CSV files, and registers a tapped CSV as the
 * master file in the tbl_master table. Tapping a folder starts another instance of this activity
 * on that folder, so nested folders stack up as separate screens. Once a CSV is saved,
 * update_master_file sets globals.boSetMasterFile and finishes, and each stacked list finishes
 * itself in onResume when it sees that flag. The shared Globals object also carries the current
 * folder, the chosen file name and the CSV count to other screens.
 */
package com.calrino.easyinventory;

import android.app.ListActivity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

public class ListFileActivity extends ListActivity {

    class CellData {
        String imageComment;
        int imageDrawableId;

        public CellData(String imageComment, int imageDrawableId) {
            this.imageComment = imageComment;
            this.imageDrawableId = imageDrawableId;
        }
    }


    /**
     * Folder this screen lists; set once in onCreate and used to build full paths in
     * onListItemClick and getExtension.
     */
    private String path;

    /**
     * Application-wide state shared with other activities; this class writes folder, file_name,
     * curPath, file_count and boSetMasterFile.
     */
    Globals globals;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.content_list_files);

        globals = (Globals)this.getApplication();

        List<CellData> mData = new ArrayList<CellData>();

        TextView txtFolder = findViewById(R.id.textViewFolder);
        String sSD_CARD = "";
        if( !isEmpty(sSD_CARD) ){
            Log.i("外部メディア", sSD_CARD);
            path = getMount_sd() + File.separator;
        }else{
            // Picks a default folder: the data directory or the external storage root, depending
            // on the storage state test.
            if(Environment.getExternalStorageState() == null){
                path = Environment.getDataDirectory().getPath();
            }else if(Environment.getExternalStorageState() != null){
                path = Environment.getExternalStorageDirectory().getPath();
            }
        }
        Log.i("カレントパス", path);
        // A folder tapped in a parent list arrives as the "path" extra and replaces the default,
        // so each stacked screen shows one folder.
        if (getIntent().hasExtra("path")) {
            path = getIntent().getStringExtra("path");
        }
        setTitle(path);
        txtFolder.setText(path);
        // update_master_file reads globals.folder; a chosen CSV sets it again to its own list's
        // folder, since a nested list may have changed it.
        globals.folder = path;

        Log.i("PATH", path);

        List<String> values = new ArrayList<String>();
        File dir = new File(path);
        // An unreadable folder is still shown, with its title marked, but its list comes out
        // empty.
        if(!dir.canRead()) {
            setTitle(getTitle() + " (inaccessible)");
        }

        String sExt = "";
        int iFileCount = 0;
        // dir.list() gives null when the folder can't be read or isn't a directory, which leaves
        // the list empty and the count at 0.
        String[] list = dir.list();
        if(list != null) {
            for(String file : list) {
                // Names starting with a dot are hidden entries and are skipped.
                if(!file.startsWith(".")) {
                    sExt = getExtension(file);
                    //拡張子チェック
                    Log.i("拡張子", file + " - " + sExt);
                    // Only items classed as "dir" or with the exact extensions "csv" or "CSV" are
                    // kept, so "a.Csv" is dropped; a plain file with no dot, such as "notes", is
                    // classed "dir" by getExtension and so is listed too.
                    switch (sExt) {
                        case "dir":
                            values.add(file);
                            break;
                        case "csv":
                        case "CSV":
                            values.add(file);
                            // The count covers CSV files only, not folders: two folders and three
                            // CSVs show 3.
                            iFileCount++;
                            break;
                        default:
                            break;
                    }

                }
            }
        }
        // Natural String order is case-sensitive, so "Zeta.csv" sorts before "alpha.csv".
        Collections.sort(values);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_list_item_1, android.R.id.text1, values);
        setListAdapter(adapter);

        TextView txtCount = findViewById(R.id.textViewCount);
        txtCount.setText(String.valueOf(iFileCount));
        globals.file_count = iFileCount;

        //<Back>ボタン機能
        ImageButton imgBtnBack = findViewById(R.id.imageButtonBack);
        imgBtnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set by update_master_file in a deeper list; finishing here on return unwinds every
        // stacked folder screen in turn.
        if(globals.boSetMasterFile ){
            finish();
        }


    }


    public static boolean isEmpty(String value) {
        return (value == null || value.length() == 0);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Joins the folder and the tapped name with exactly one separator: "/sdcard/" and
        // "/sdcard" both give "/sdcard/a.csv" for "a.csv".
        String filename = (String) getListAdapter().getItem(position);
        if (path.endsWith(File.separator))
        {
            filename = path + filename;
        } else {
            filename = path + File.separator + filename;
        }
        if (new File(filename).isDirectory()) {
            //カレントパスを設定してフォルダ再表示
            globals.curPath = filename;
            // Opens the subfolder as a new screen on top of this one instead of reloading this
            // one.
            Intent intent = new Intent(this,
                    ListFileActivity.class);
            intent.putExtra("path", filename);
            startActivity(intent);
        } else {
            //CSVファイルならマスターファイルとして登録する
            String sExt = getExtension(filename);
            Log.i("拡張子", sExt);
            if(sExt.equals("CSV") || sExt.equals("csv")){
                // Sets the folder again to this list's own path, since a nested list may have
                // changed globals.folder.
                globals.folder = path;
                globals.file_name = filename;
                boolean boRet = update_master_file();
                if(boRet){
                    onBackPressed();
                }
            } else {
                // Reached by any tapped item that is neither a folder nor a CSV.
                Toast.makeText(this, filename + " is not a directory", Toast.LENGTH_LONG).show();
            }

        }
    }

    //保存
    public boolean update_master_file(){
        // Writes globals.folder and globals.file_name into tbl_master, then shows a toast, raises
        // the flag that unwinds the stacked lists, and finishes this screen; the shown code only
        // ever returns true.
        MyOpenHelper helper = new MyOpenHelper(getApplicationContext());

        SQLiteDatabase db = helper.getReadableDatabase();

        String sFolder = globals.folder;
        int iPos = sFolder.indexOf("'");
        if( iPos >= 0){
            sFolder = sFolder.substring(0,iPos) + "'" + sFolder.substring(iPos,sFolder.length());
            Log.i("エスケープ文字", sFolder);
        }
        Log.i("フォルダー", globals.folder);
        Log.i("ファイル", globals.file_name);

        String sql = "UPDATE tbl_master SET ";
        sql += "folder = ?,";
        // There is no WHERE clause, so every row of tbl_master gets the same folder and file name.
        sql += "file_name = ?";

        // The values are bound to the ? placeholders, so a quote in a folder or file name is
        // passed through as plain text.
        db.execSQL(sql, new Object[]{globals.folder, globals.file_name});
        db.close();

        Log.i("マスター登録", "正常終了");

        Toast.makeText(getApplicationContext(), R.string.msg_updated, Toast.LENGTH_SHORT).show();

        globals.boSetMasterFile = true;

        finish();
        return true;
    }


    /**
     * Returns the text after the last dot, e.g. "stock.csv" gives "csv" and "a.b.CSV" gives "CSV".
     * It returns "dir" for a directory in this list's folder or for a name with no dot past the
     * first character, e.g. ".csv" gives "dir". It returns "err" if an exception is thrown.
     */
    public String getExtension(String fileName) {

        // Stays "err" only if building or testing the File throws.
        String extension = "err";

        try {
            // The name is resolved against this list's folder, so a name that is already a full
            // path is tested as path + separator + full path.
            File f = new File(path + File.separator + fileName);
            if (f.isDirectory()) {
                extension = "dir";
            } else {
                int i = fileName.lastIndexOf('.');
                if (i > 0) {
                    extension = fileName.substring(i + 1, fileName.length());
                } else {
                    extension = "dir";
                }
            }
        } catch (Exception e) {
        }

        return extension;
    }

    /**
     * Looks for a removable card mount point by taking the third field of each dev_mount or
     * fuse_mount line in vold.fstab. Duplicates are skipped, and the primary storage path is
     * dropped if it isn't removable. Paths with no match in /proc/mounts are removed, and the
     * first one left is returned. It returns "" when vold.fstab doesn't exist and null when no
     * path survives.
     */
    private String getMount_sd(){
        String ret = null;
        Scanner scanner =null;
        try {
            List<String> mountList = new ArrayList<String>();
            //vold.fstabファイルを調べる
            File vold_fstab = new File("/system/etc/vold.fstab");
            if(!vold_fstab.exists()){
                //SDカードマウントポイントが取得できなければメモリを返す
                return "";
            }
            //vold.fstabファイルを読み込む
            try {
                scanner = new Scanner(new FileInputStream(vold_fstab));
            } catch (FileNotFoundException e) {
                Log.i("vold.fstab", "open error!");
                // An open failure becomes an unchecked exception, so callers don't need a throws
                // clause.
                throw new RuntimeException(e);
            }

            //一行ずつ調べる
            String line = null;

            while (scanner.hasNextLine() )
            {
                line = scanner.nextLine();
                Log.i("vold.fstab", line);
                //dev_mount ~~~~ の行を取得する
                if (line.startsWith("dev_mount") || line.startsWith("fuse_mount")) {
                    //tarabs -> 半角スペースに変換
                    line = line.replaceAll("\t", " ");
                    //スペース区切りの0番目がdev_mount sdcardが2番目のパスなのでこれを得る
                    String mountPath = line.split(" ")[2];
                    if (!mountList.contains(mountPath)) {
                        mountList.add(mountPath);
                    }
                }
            }

            //外部ストレージが着脱できなければそのパスを除く
            if(!Environment.isExternalStorageRemovable())
            {
                mountList.remove(Environment.getExternalStorageDirectory().getPath());
            }

            //存在していないパスは除く
            for (int i = 0; i < mountList.size(); i++) {
                if (!isMounted( mountList.get(i) )  ){
                    // Stepping i back after a removal keeps the element that slid into slot i from
                    // being skipped.
                    mountList.remove(i--);
                }
            }

            if (0 < mountList.size() ){
                ret = mountList.get(0); //先頭一号が外部
            }

        }finally{
            if (null != scanner ){
                scanner.close();
            }
        }

        return ret;
    }

    /**
     * Returns true when any line of /proc/mounts contains the given text anywhere, so this is a
     * substring match and not an exact mount-point comparison.
     */
    public boolean isMounted(String path){
        //マウントされているかチェック
        Scanner mountsScanner = null;
        boolean isMounted = false;

        try {
            File mounts = new File("/proc/mounts");

            try {
                mountsScanner = new Scanner(new FileInputStream(mounts));
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }

            while (mountsScanner.hasNextLine()){
                if( (mountsScanner.nextLine().contains(path) ) ){
                    //マウントされてるね
                    isMounted = true;
                    break;
                }
            }

            return isMounted;
        }finally {
            if( null != mountsScanner){
                mountsScanner.close();
            }
        }
    }

}
