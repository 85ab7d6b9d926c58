/*
 * Builds and creates the on-device folder tree for downloaded catalogs, and carries small file
 * helpers for unzipping an archive in place, copying a file, deleting a folder tree and writing a
 * DOM document as indented XML. Every path getter starts from getStorageDirectory, which reads the
 * Context stored by the public constructor. A FSUtils must therefore be constructed with a Context
 * before any path is asked for. Each getter creates any missing folders before returning, so
 * callers can write into the result at once. The Context lives in a static field, so the most
 * recent constructor call decides it for all instances.
 */
package com.meldalia.android.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.meldalia.android.beans.Catalog;
import com.meldalia.android.beans.Page;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class FSUtils {
	

	/**
	 * Static, though the constructor assigns it through this, so every instance reads the one
	 * value; it stays null until the public constructor has run.
	 */
	private static Context context = null;
	private static final String APP_NAME = "Meldalia";
		

	/**
	 * Folder names below a catalog folder. The ld, hd, th, _land and hd_scaled names nest under
	 * images, ld also nests under pdfs, and thumbs sits directly under the Meldalia folder.
	 */
	private static final String FOLDER_RESOURCES = "resources";
	private static final String FOLDER_SKIN = "skin";
	private static final String FOLDER_ICO = "ico";
	private static final String FOLDER_TEMPLATES = "templates";
	private static final String FOLDER_PAGES = "pages";
	private static final String FOLDER_IMAGES = "images";
	private static final String FOLDER_LD = "ld";
	private static final String FOLDER_LD_LAND = "ld_land";
	private static final String FOLDER_HD = "hd";
	private static final String FOLDER_HD_LAND = "hd_land";
	private static final String FOLDER_HD_SCALED = "hd_scaled";
	private static final String FOLDER_TH = "th";
	private static final String FOLDER_TH_LAND = "th_land";
	private static final String FOLDER_THUMBS = "thumbs";
	private static final String FOLDER_PDFS = "pdfs";
	private static final String TAG = "FSUtils";


	public FSUtils (Context context) {

		this.context = context;

	}

	/**
	 * Private, so code outside the class must supply a Context through the public constructor.
	 */
	private FSUtils() {
		
		
	}


	/**
	 * Whatever the mount state, the folder is the external storage root plus the package name. If
	 * the package lookup fails, the name falls back to "meldalia". The folder is created and
	 * given a .nomedia file on every call.
	 */
	protected File getStorageDirectory(){
		File externalCacheDir;
		// Fallback name, used when getPackageInfo throws NameNotFoundException in either branch.
		String packagename = "meldalia";
		// Se si dispone di una partizione di SD
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			try {
				PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				packagename = info.packageName;

			} catch (PackageManager.NameNotFoundException e) {
				android.util.Log.w("FSUtils", "Packagename non found. using default");
			}

			externalCacheDir = new File(Environment.getExternalStorageDirectory(), packagename);
		}
		else{
		

			try {
				PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				packagename = info.packageName;

			} catch (PackageManager.NameNotFoundException e) {
				android.util.Log.w("FSUtils", "Packagename non found. using default");
			}
			externalCacheDir = new File(Environment.getExternalStorageDirectory(),packagename);

			 
		}
		// mkdirs also creates any missing parent folders.
		if(!externalCacheDir.exists())
			externalCacheDir.mkdirs();
		
		//Create .nomedia file
		  try {
			  
			    
			    
			  	// An empty .nomedia file tells the Android media scanner to skip this folder, so
			  	// catalog images do not show up in the gallery.
			  	File nomediaFile = new File(externalCacheDir+"/.nomedia");
			    System.out.println(nomediaFile.exists());
			    if (!nomediaFile.exists()){
			    	// Opening in append mode and closing at once creates an empty file.
			    	FileWriter fw = new FileWriter(nomediaFile, true); 
			    	fw.close();
			    }
			    
			} catch (IOException e1) {
				// A failure here is only printed, and the folder is still returned.
				e1.printStackTrace();
			}
 
		return externalCacheDir;
	}

	public File getCatalogsPath(){
		// Runs the full storage setup, including the .nomedia check, on every call.
		File path = getStorageDirectory();
		// For example, <storage>/com.example.app/Meldalia, with the package name standing in
		// for com.example.app.
		path = new File (path + File.separator + APP_NAME);

		if (!path.exists())
			path.mkdirs();

		return path;
	}
	
	public File getCatalogPath(String catalogId){
		File path = getStorageDirectory();
		// For example, catalogId "42" gives <storage>/<package>/Meldalia/42. This overload and
		// the Catalog overload must build the same path.
		path = new File (path + File.separator + APP_NAME + File.separator + catalogId);

		if (!path.exists())
			path.mkdirs();

		return path;
	}

	public File getCatalogPath(Catalog catalog){
		File path = getStorageDirectory();
		path = new File (path + File.separator + APP_NAME + File.separator + catalog.getCatalogId());

		if (!path.exists())
			path.mkdirs();

		return path;
	}
	public File getCatalogResourcesPath(Catalog catalog){
	
		File path = getStorageDirectory();
		// Spelled out from the storage root instead of calling getCatalogPath. A change to the
		// catalog folder layout must be repeated here and in the skin, templates, pages, images
		// and pdfs getters.
		path = new File (path + File.separator +APP_NAME+File.separator + catalog.getCatalogId() + File.separator + FOLDER_RESOURCES);

		if (!path.exists())
			path.mkdirs();

		return path;
	}

	public File getCatalogSkinPath(Catalog catalog){
		File path = getStorageDirectory();
		path = new File (path + File.separator +APP_NAME+File.separator + catalog.getCatalogId() + File.separator + FOLDER_SKIN);

		if (!path.exists())
			path.mkdirs();

		return path;
	}
	
	public File getCatalogSkinIcoPath(Catalog catalog){
		// Goes through getCatalogSkinPath, which has already created skin, so mkdirs here adds
		// only ico.
		File path = new File (getCatalogSkinPath(catalog) + File.separator + FOLDER_ICO);

		if (!path.exists())
			path.mkdirs();

		return path;
	}

	public File getCatalogTemplatesPath(Catalog catalog){
		File path = getStorageDirectory();
		path = new File (path + File.separator +APP_NAME+File.separator + catalog.getCatalogId() + File.separator + FOLDER_TEMPLATES);

		if (!path.exists())
			path.mkdirs();

		return path;
	}

	public File getCatalogPagesPath(Catalog catalog){
		File path = getStorageDirectory();
		path = new File (path + File.separator +APP_NAME+File.separator + catalog.getCatalogId() + File.separator + FOLDER_PAGES);

		if (!path.exists())
			path.mkdirs();

		return path;
	}
	public File getCatalogImagesPath(Catalog catalog){
		File path = getStorageDirectory();
		path = new File (path + File.separator +APP_NAME+File.separator + catalog.getCatalogId() + File.separator + FOLDER_IMAGES);

		if (!path.exists())
			path.mkdirs();

		return path;
	}

	public File getCatalogImagesLdPath(Catalog catalog){
		// For catalog 42 this gives <storage>/<package>/Meldalia/42/images/ld. The other image
		// quality getters differ only in the last folder name.
		File path = new File (getCatalogImagesPath(catalog) + File.separator + FOLDER_LD);

		if (!path.exists())
			path.mkdirs();

		return path;
	}
	
	public File getCatalogImagesLdLandPath(Catalog catalog){
		File path = new File (getCatalogImagesPath(catalog) + File.separator + FOLDER_LD_LAND);

		if (!path.exists())
			path.mkdirs();

		return path;
	}

	public File getCatalogImagesHdPath(Catalog catalog){
		File path = new File (getCatalogImagesPath(catalog) + File.separator + FOLDER_HD);

		if (!path.exists())
			path.mkdirs();

		return path;
	}
	
	public File getCatalogImagesHdLandPath(Catalog catalog){
		File path = new File (getCatalogImagesPath(catalog) + File.separator + FOLDER_HD_LAND);

		if (!path.exists())
			path.mkdirs();

		return path;
	}
	
	public File getCatalogImagesHdScaledPath(Catalog catalog){
		File path = new File (getCatalogImagesPath(catalog) + File.separator + FOLDER_HD_SCALED);
		
		if (!path.exists())
			path.mkdirs();
		
		return path;
	}

	public File getCatalogImagesThPath(Catalog catalog){
		File path = new File (getCatalogImagesPath(catalog) + File.separator + FOLDER_TH);

		if (!path.exists())
			path.mkdirs();

		return path;
	}
	
	public File getCatalogImagesThLandPath(Catalog catalog){
		File path = new File (getCatalogImagesPath(catalog) + File.separator + FOLDER_TH_LAND);

		if (!path.exists())
			path.mkdirs();

		return path;
	}
	
	public File getCatalogPdfsPath(Catalog catalog){
		File path = getStorageDirectory();
		path = new File (path + File.separator +APP_NAME+File.separator + catalog.getCatalogId() + File.separator + FOLDER_PDFS);

		if (!path.exists())
			path.mkdirs();

		return path;
	}
	
	public File getCatalogPdfsLdPath(Catalog catalog){
		// Reuses the ld folder name under pdfs, giving .../Meldalia/<catalogId>/pdfs/ld.
		File path = new File (getCatalogPdfsPath(catalog) + File.separator + FOLDER_LD);

		if (!path.exists())
			path.mkdirs();

		return path;
	}
	
	public File getThumbsPath(){
		File path = getStorageDirectory();
		// Shared by all catalogs: the folder is <storage>/<package>/Meldalia/thumbs, with no
		// catalog id.
		path = new File (path + File.separator +APP_NAME+File.separator + FOLDER_THUMBS);

		if (!path.exists())
			path.mkdirs();

		return path;
	}
	
	public File getCatalogPagePath(Catalog catalog, Page currentPage){
		// Page folders are named from the page number, so page 7 of catalog 42 maps to
		// .../Meldalia/42/pages/page_7. intValue unboxes the number, so the page must have its
		// number set.
		File path = new File (getCatalogPagesPath(catalog) + File.separator + "page" + "_" + currentPage.getPageNumber().intValue());

		if (!path.exists())
			path.mkdirs();

		return path;
	}
	




	/**
	 * Returns <external storage root>/Test/Log/log.txt as a string; it creates the Test/Log
	 * folders if needed but never the file itself.
	 */
	private String createLogPath() {
		final String ts = "log.txt";
		String root_sd = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		File direct = new File(root_sd + "/Test/Log");

		if (!direct.exists()) {
			if (direct.mkdirs()) {
				System.out.println("directory created");
			} else {
				System.out.println("directory not created");
			}
		}
		String path = direct.getAbsolutePath() + "/" + ts;
		File file = new File(path);
		return file.toString();
	}


	public void unzip(String currentPath, String filename){
			
		try {
			String logPath = this.createLogPath();
			// The archive is read from currentPath/filename, and its entries are written into
			// currentPath itself, next to the archive.
			FileInputStream fin = new FileInputStream(currentPath+File.separator+filename);
			ZipInputStream zin = new ZipInputStream(fin);
			ZipEntry ze = null;
			while ((ze = zin.getNextEntry()) != null) {
				Log.v(TAG, "Unzipping " + ze.getName());
				// Skip entries that would end up outside the target directory
				File target = new File(currentPath + File.separator + ze.getName());
				// getCanonicalPath resolves .. segments. For currentPath /data/x, an entry ../y
				// becomes /data/y and fails the prefix test. The trailing separator also keeps a
				// sibling such as /data/x2 from passing.
				if (!target.getCanonicalPath().startsWith(new File(currentPath).getCanonicalPath() + File.separator)) {
					Log.w(TAG, "Skipping entry outside target directory: " + ze.getName());
					continue;
				}
				if(ze.isDirectory()) {
					File f = new File(currentPath + File.separator + ze.getName());
					// A folder that already exists is left as it is.
					if(!f.isDirectory()) {
						f.mkdirs();
					}
				} else {
					int size = 0;
					byte[] buffer = new byte[2048];

					// an archive need not hold an entry for each folder
					target.getParentFile().mkdirs();
					// FileOutputStream truncates, so an entry with the name of an existing file
					// replaces it.
					FileOutputStream outStream = new FileOutputStream(currentPath+File.separator+ze.getName());
					BufferedOutputStream bufferOut = new BufferedOutputStream(outStream, buffer.length);
					// ZipInputStream.read returns -1 at the end of the current entry, not of the
					// archive, so this loop copies one entry only.
					while((size = zin.read(buffer, 0, buffer.length)) != -1) {
						bufferOut.write(buffer, 0, size);
					}
					bufferOut.flush();
					bufferOut.close();
				}
			}
			zin.close();
		} catch(Exception e) {
			Log.e(TAG, "unzip", e);
		}
	}
	/**
	 * Writes doc as UTF-8 XML with the declaration kept and four-space indentation. The
	 * indent-amount key is an Apache XSLT extension property, honoured only by transformers that
	 * support it. Transform and I/O errors reach the caller.
	 */
	public void printDocument(Document doc, OutputStream out) throws IOException, TransformerException {
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

		transformer.transform(
				new DOMSource(doc), 
				new StreamResult(new OutputStreamWriter(out, "UTF-8")));
	}

	public boolean copyfile(String srFile, String dtFile){
	    try{
	       File f1 = new File(srFile);
	       File f2 = new File(dtFile);
	       // An existing destination is truncated, and the loop below copies 1024 bytes at a time.
	       InputStream in = new FileInputStream(f1);

	      //For Overwrite the file.
	       OutputStream out = new FileOutputStream(f2);

	       byte[] buf = new byte[1024];
	       int len;
	       // read blocks until at least one byte is available or returns -1, so the > 0 test ends
	       // the loop only at end of file.
	       while ((len = in.read(buf)) > 0){
	         out.write(buf, 0, len);
	       }
	       in.close();
	       out.close();
	      
	       return true;
	    }
	    catch(FileNotFoundException ex){
	     Log.e(TAG, "copyfile: ",ex);
	     return false;
	    }
	    catch(IOException e){
	    	Log.e(TAG, "copyfile: ",e);
	      return false;
	    }
	 }

	/**
	 * Acts only on a directory. It deletes each plain file, recurses into each subfolder, then
	 * deletes the now empty folder. A plain file passed in directly is left in place.
	 */
	public void deleteRecursive(File fileOrDirectory) {
	    Log.d("DeleteRecursive", "DELETEPREVIOUS TOP" + fileOrDirectory.getPath());
	    
	    if (fileOrDirectory.isDirectory()) {
	    	String[] zList = fileOrDirectory.list();
	        for (int i=0; i<zList.length; i++) {
	        	File f = new File(fileOrDirectory, zList[i]); // this is creating a File from the childs path
		    	if (f.isDirectory())
	        	{
		            Log.d("DeleteRecursive", "Recursive Call" + f.getPath());
		            deleteRecursive(f);
	        	}
		    	else
		    	{
		        Log.d("DeleteRecursive", "Delete File" + f.getPath());
		        // A failed delete is logged and the loop goes on, so the later delete of the
		        // parent folder will also fail, since the folder is not empty.
		        boolean b = f.delete();
	            if (!b)
	            {
	              Log.d("DeleteRecursive", "DELETE FAIL");    
	            }
		    	}
	        }
	        fileOrDirectory.delete();	        
	    }
	}
    
    /**
     * Lazily created singleton that opens <external storage root>/Test/Logg/Log.txt once,
     * truncating it, and keeps the stream in the static instance.
     */
    public static class WriteFile {
    	private static WriteFile instance = null;

    	private Writer writer;
    	FileOutputStream fOut = null;
		OutputStreamWriter osw = null;
    	
    	private WriteFile() {
    		
    		 try
    		 
    	        {
    				
    	            String root_sd = Environment.getExternalStorageDirectory().getAbsolutePath();
    				File direct = new File(root_sd + "/Test/Logg");
    		
    				 
    		        if (!direct.exists()) {
    		            if (direct.mkdirs()) {
    		                System.out.println("directory created");
    		            } else {
    		                System.out.println("directory not created");
    		            }
    		        }
    		       String ts = "Log.txt";
    	    	   String file = direct.getAbsolutePath() + "/" + ts;
    				File f = new File(file);
    				 
    	          // If the file cannot be opened, the exception is printed, and fOut and osw stay
    	          // null.
    	          fOut = new FileOutputStream(f);
    	            osw = new OutputStreamWriter(fOut);

    	        } 
    	        catch (FileNotFoundException e1) 
    	        {
    				e1.printStackTrace();
    			}
     
    	}
    	
    	/**
    	 * synchronized, so two threads asking at once cannot both see null and open the file
    	 * twice.
    	 */
    	public static synchronized WriteFile getWriteFile() {
    		if (instance == null)
    			instance = new WriteFile();
    		return instance;
    	}
    	private void writeToFile(String data) {
    		try {
    			// Writes through osw, which uses the platform default charset; an IOException is
    			// logged, not thrown.
    			osw.write(data);
    		} catch (IOException e) {
    			Log.e("Exception", "File write failed: " + e.toString());
    		} 
    	} 
    }
    
 
}
