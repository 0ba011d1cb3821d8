/*
 * Opens the app's SQLite database "barSendDB" at version 1 and builds its schema on first
 * creation. Four tables are created: mail settings, scan records, key/value settings and
 * master-file location. Each table except the scan records gets one seed row. The activities open
 * it through getReadableDatabase and run their own SQL against these tables. The mount-point
 * helpers below read vold.fstab and /proc/mounts on their own, without touching the database.
 */
package com.calrino.easyinventory;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class MyOpenHelper extends SQLiteOpenHelper {

    public MyOpenHelper(Context context) {
        // The version number is 1; onCreate runs only when no database file exists yet, so an
        // existing install keeps its old schema.
        super(context, "barSendDB", null, 1);
        // バージョン：1
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL("create table IF NOT EXISTS tbl_mailsetting( _id integer primary key autoincrement,sv_type text not null,user text not null,pwd text,from_addr text not null,to_addr text not null,from_name,selected integer);");
        db.execSQL("insert into tbl_mailsetting(sv_type,user,pwd,from_addr,to_addr,from_name,selected)values( 'gmail','account_name','password','my_address@gmail.com','send_to_address@xxxxx.com','sender name',1);");

        // Scan records start empty and get no seed row.
        db.execSQL("create table IF NOT EXISTS tbl_scandata( _id integer primary key autoincrement,scandatetime text not null,scandata text not null,qty integer,selected integer);");

        db.execSQL("create table IF NOT EXISTS tbl_setting( _id integer primary key autoincrement,keyname text not null,intvalue integer,strvalue text);");
        // Settings are rows of keyname plus intvalue or strvalue; the "policy" row isn't seeded
        // here but added by PolicyActivity when it finds none.
        db.execSQL("INSERT INTO tbl_setting(keyname, intvalue)VALUES('bartype',0);");

        // tbl_master holds the master CSV location; ListFileActivity's UPDATE changes existing
        // rows only, so this seed row is what it overwrites.
        db.execSQL("create table IF NOT EXISTS tbl_master( _id integer primary key autoincrement,folder text not null,file_name text not null);");
        db.execSQL("INSERT INTO tbl_master( folder,file_name)VALUES( '/storage/emulated/0/Download','master01.csv');");

    }

    /**
     * Does nothing, so raising the version number leaves existing tables as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // DBのバージョンアップ時の処理。
    }

    /**
     * Returns the first removable mount point listed in vold.fstab that also appears in
     * /proc/mounts, checking entries the same way as in ListFileActivity. It returns "" if
     * vold.fstab is missing and null if no path survives.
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
                    // Stepping back after a removal keeps the next element from being skipped.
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
     * True when any line of /proc/mounts contains the path as a substring; the scanner is closed
     * in finally whether or not a match is found.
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
