/*
 * Keeps a local plain-text log on external storage and uploads it to the server. writeCommandLog
 * turns a command result into a sorted key map for appendLog, which writes a device header line
 * when the file is new and then one semicolon-separated record per call. When the offline log
 * passes 51200 bytes, a LogUploadThread runs uploadPendingLog and uploadLogFile to zip the log,
 * post it and delete both files. appendLog and uploadLogFile are both static synchronized, so
 * records are never written while a file is being zipped or deleted.
 */
package com.bramedor.yy.log;

import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.bramedor.yy.net.JsonResponse;
import com.bramedor.yy.net.SearchRequest;
import com.bramedor.yy.net.ServerClient;
import com.bramedor.yy.storage.DeviceInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogManager {
	
	/**
	 * Type 4 is checked first, so an abort is logged even when a response is present; a null jr
	 * gives NULL; otherwise types 0 to 3 map to a label, and any other type leaves RESPONSE_TYPE
	 * out. Only type 0 also records CMD_ID.
	 */
	public static void writeCommandLog(Context context,JsonResponse jr,String inputString,int type, String responseId){
		
		// The TreeMap sorts keys, so record fields always appear alphabetically, e.g. CMD_ID,
		// INPUT_STRING, RESPONSE_ID, RESPONSE_TYPE.
		Map map = new TreeMap();
		map.put("INPUT_STRING", inputString);
		
		if(type==4){
			map.put("RESPONSE_TYPE", "ABORT");
		}else if(jr == null){
			map.put("RESPONSE_TYPE", "NULL");
		}else{
			switch(type){
			case 1:
				map.put("RESPONSE_TYPE", "SERVER_ERROR");
				break;
			case 2:
				map.put("RESPONSE_TYPE", "UNKNOWNCMDID_ERROR");
				break;
			case 3:
				map.put("RESPONSE_TYPE", "DATA_ERROR");
				break;				
			case 0:
				map.put("RESPONSE_TYPE", "NORMAL");
				map.put("CMD_ID", String.valueOf(jr.getCmdId()));
				break;
			}		
		}
		map.put("RESPONSE_ID",responseId);
		LogManager.appendLog(context, "command_type", map, false);
	}

	
	
	/**
	 * Every value in detail must be a String, since each is cast before writing. The record is
	 * silently dropped when external storage is not mounted or its path is unknown.
	 */
	private synchronized static void appendLog(Context context, String logType, Map detail, boolean isOnlineLog){

		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			return;
		}
		String external = "";
		String directory = null;
		directory = DeviceInfo.getExternalStoragePath();
		if(directory == null){
			return;
		}
		directory = directory + "/examplecorp/yy/sdk/ini/";
		
        File dirPath=new File(directory);
        if (!dirPath.exists()) {
            dirPath.mkdirs(); 
        }
        
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if(tm!=null){
			external = "networktype:"+tm.getNetworkType();
		}

		String logName = getLogName(isOnlineLog, context);
		File logFile = new File(directory+logName+".log");
		OutputStream out = null;
		// A new file first gets one header line: brand, model, device, product, SDK level, brand
		// again, log name, network type, then EID: and the installation id, each field ended by
		// ';', then CRLF.
		if(!logFile.exists()){
			try {
				logFile.createNewFile();
				out = new FileOutputStream(logFile);
				out.write(android.os.Build.BRAND.getBytes());
				out.write(";".getBytes());
				out.write(android.os.Build.MODEL.getBytes());
				out.write(";".getBytes());
				out.write(android.os.Build.DEVICE.getBytes());
				out.write(";".getBytes());
				out.write(android.os.Build.PRODUCT.getBytes());
				out.write(";".getBytes());
				out.write(android.os.Build.VERSION.SDK.getBytes());
				out.write(";".getBytes());
				out.write(android.os.Build.BRAND.getBytes());
				out.write(";".getBytes());
				if(logName!=null){
					out.write(logName.getBytes());
				}
				out.write(";".getBytes());
				out.write(external.getBytes());
				out.write(";".getBytes());
				out.write("EID".getBytes());
				out.write(":".getBytes());
				System.out.println("upload log");
				out.write(InstallationId.getInstallationId(context).getBytes());
				out.write(";".getBytes());
				out.write("\r\n".getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			try {
				out = new FileOutputStream(logFile,true);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			// Record layout is logType;key:value;...; then the current time in milliseconds and
			// CRLF, e.g. command_type;INPUT_STRING:hi;RESPONSE_ID:r1;RESPONSE_TYPE:NULL;<millis>.
			out.write(logType.getBytes());
			out.write(";".getBytes());
			Set s = detail.keySet();
			Iterator it = s.iterator();
			while(it.hasNext()){
				String key = (String)it.next();
				out.write(key.getBytes());
				out.write(":".getBytes());
				out.write(((String)detail.get(key)).getBytes());
				out.write(";".getBytes());
			}
			out.write(String.valueOf(System.currentTimeMillis()).getBytes());
			out.write("\r\n".getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(out != null){
					out.close();
				}
				out=null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		try{
			// Only offline logs trigger an automatic upload, once the file exceeds 51200 bytes (50
			// KiB). The thread's call into uploadLogFile waits on this class's lock until this
			// method returns.
			if (isOnlineLog==false && logFile.length()>51200) {
				new LogUploadThread(context).start();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	/**
	 * 文件压缩
	 */
	public static void zipFile(String zipFileName,String sourceFilePath){
		// Writes sourceFilePath as the only entry of a new zip at zipFileName, named after the
		// source's file name. A missing source returns without creating a zip, and errors are
		// printed rather than thrown, so callers check for the zip file afterwards.
		File inputFile = null;
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		ZipOutputStream zos = null;
        try {
        	inputFile = new File(sourceFilePath);
        	if(!inputFile.exists()){
        		return;
        	}
        	fis = new FileInputStream(inputFile);
        	bis = new BufferedInputStream(fis);
            byte[] buffer = new byte[1024];
            fos = new FileOutputStream(zipFileName);
            bos = new  BufferedOutputStream(fos);     
            zos = new ZipOutputStream(bos);
            ZipEntry entry = new ZipEntry(inputFile.getName());
            zos.putNextEntry(entry);
            int read = 0;
            while ((read = bis.read(buffer)) != -1) {
                zos.write(buffer, 0, read);
                zos.flush();
            }
            bis.close();
            fis.close();
            zos.close();
            bos.close();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
                if (zos != null) {
                    zos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
	}
	
	
	
	
	
	
	
	
	public static void uploadPendingLog(Context context, boolean isOnlineLog){
		
		try{
			String directory = DeviceInfo.getExternalStoragePath();
			if(directory == null){
				return;
			}
			
			directory = directory + "/examplecorp/yy/sdk/ini/";
			
			String logName = LogManager.getLogName(isOnlineLog, context);
			File logFile = new File(directory+logName+".log");
			if(logFile.exists()){
				LogManager.uploadLogFile(context,logName,isOnlineLog);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Zips the named log next to itself, then posts the zip uncompressed with request code 10 for
	 * the online log and 7 otherwise.
	 */
	public synchronized static void uploadLogFile(Context context,String logName,boolean isOnlineLog){
	    
		try{
			String directory = DeviceInfo.getExternalStoragePath();
			if(directory == null){
				return;
			}
			
			directory = directory + "/examplecorp/yy/sdk/ini/";
			
			try{
				LogManager.zipFile(directory+logName+".zip", directory+logName+".log");
			}catch(Exception ex){
				ex.printStackTrace();
			}
			
			try{
				File zipFile = new File(directory+logName+".zip");
				if(zipFile.exists()){
				    SearchRequest req = null;
				    if(isOnlineLog){
				       req = new SearchRequest(context, InstallationId.getInstallationId(context), 10);
				    }else{
				       req = new SearchRequest(context, InstallationId.getInstallationId(context), 7);				        
				    }
					
					int len = 0;
					String filePath = directory+logName+".zip";
					try{
						File file = new File(filePath);
						len = (int)file.length();
					}catch(Exception ex){
					}
					
					// A positive dataLength makes postRequest append the zip file's bytes after
					// the query; an empty zip sends the query alone.
					if(len > 0){
						req.setDataLength(len);
						req.setSourceId(filePath);
					}
					JsonResponse uploadResponse = ServerClient.postRequest(ServerClient.serverAddress + "/rooter", req, false);
					// postRequest returns null after a non-200 status or an exception, so both
					// files are kept for a later attempt. A non-null reply deletes both, and the
					// next append starts a fresh file with a new header.
					if(uploadResponse!=null){
						File logFile = new File(directory+logName+".log");						
						if(zipFile.exists()){
							zipFile.delete();
							zipFile.deleteOnExit();
						}
						if(logFile.exists()){
							logFile.delete();
							logFile.deleteOnExit();
						}
					}
				}				
			}catch (Exception ex){
				ex.printStackTrace();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Log files are named by installation id, with an _online suffix for the online log, e.g.
	 * <uuid>_online.log; the log and its zip share this name.
	 */
	public static String getLogName(boolean isOnlineLog, Context context){
		String onLog = "";
		if (isOnlineLog) {
			onLog = "_online";
			return InstallationId.getInstallationId(context)+onLog;
		}
		return InstallationId.getInstallationId(context);
	}

}
