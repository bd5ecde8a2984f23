/*
 * Copies an image file into a HelloKitty folder on external storage under a timestamped name. It
 * then asks the media scanner to index the copy so it shows in the gallery, and it also reports
 * the default locale's language.
 */
package galnofen.unity.androidbridge.facebook;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FacebookBridge {
	public static void SavePhotoToGallery(String photoToSave) throws IOException{
		System.out.print("ON facebook save photot gallery");
		
		Log.d(null, "Saved Image");
		String timeStamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
		String imageFileName = "/HelloKittySummerOrchard"+timeStamp ;

		File newDir = new File(Environment.getExternalStorageDirectory() + "/HelloKitty");
		File source =new File(photoToSave);
		// The timestamp has one-second precision; if a file with that name already exists, nothing
		// is copied.
		File dest = new File(newDir + imageFileName + ".png");


		if (!newDir.exists()) {
			// mkdir creates only this last folder, so the storage root must already exist.
			newDir.mkdir();
		}
		if (!dest.exists()) {

			FileInputStream  fileIn = null;
			FileOutputStream fileOut = null;
			try {
				fileIn =new FileInputStream(source);
				fileOut =new FileOutputStream(dest);
		       
		        byte[] buf = new byte[1024];
		        int len;
		        // read returns -1 at end of file, which ends the loop; each pass writes just the
		        // bytes read.
		        while ((len = fileIn.read(buf)) > 0){
		          fileOut.write(buf, 0, len);
		          }
		        fileOut.flush();
		        fileIn.close();
		        fileOut.close();

		        System.out.println("File copied.");
		        // Let the media scanner pick up the copied image so it shows in the gallery
		        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		    	Uri contentUri = Uri.fromFile(dest);
		    	mediaScanIntent.setData(contentUri);
		   		UnityPlayer.currentActivity.sendBroadcast(mediaScanIntent);
			}
		    catch (FileNotFoundException ex) {
		    // A missing source file is only printed; other IOExceptions reach the caller after the
		    // finally block closes the streams.
		    ex.printStackTrace();
		   }
			finally {
				if (fileIn != null) {
					fileIn.close();
				}
				if (fileOut != null) {
					fileOut.close();
				}
			}
		}
		Log.d(null, "Saved Image Android");
	}
	
	
	public  static String GetSystemLanguage(){
		// Language code of the default locale, such as "en".
		return Locale.getDefault().getLanguage();
	}
}
