/*
 * Runs in the background to bring the app's downloadable resources up to date with an offline
 * server. It compares a JSON hash list of url/hash entries under "resources" with the server's
 * list. The local list is the saved copy, or the one bundled in assets when none was saved yet.
 * Every entry that is new or whose hash changed is downloaded into a temp directory, and the
 * language package is unpacked there. Only when every download succeeded and a second fetch of the
 * server list yields the same changes are the files copied into the resource directory and the
 * local hash list rewritten. The outcome is reported to the Congress activity through its
 * messageHandler.
 */
package de.selvario.congress.viszeralmedizin2013;

import android.content.res.AssetManager;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

public class CheckResourcesThread extends Thread {
	private Congress parentActivity;
	private String offlineServerURL;
	private final static int DOWNLOAD_BUFFER_SIZE = 4096;
	private String resourcePath;
	private String resourceHashFile;
	private String resourceTempPath;
	private String languageAbbreviation;

	/**
	 * All paths and names are read from the activity once, here. Paths below are built by plain
	 * string concatenation, so resourcePath and resourceTempPath are joined directly with file
	 * names.
	 */
	public CheckResourcesThread(Congress congressActivity) {
		parentActivity = congressActivity;
		resourcePath = parentActivity.getResourceDirectory(false);
		resourceTempPath = parentActivity.getResourceTempDirectory();
		offlineServerURL = parentActivity.getString(R.string.server_offline_url);
		resourceHashFile = parentActivity.getString(R.string.resource_hash_filename);
		languageAbbreviation = parentActivity.getString(R.string.language_abbreviation);
	} 
	
	/**
	 * Prefers the saved copy in resourcePath over the asset under files/. Any read or parse
	 * failure yields null, which makes run stop.
	 */
	private JSONObject getCurrentResourceList() {
		JSONObject returnValue = null;
		InputStream in = null;
		
		try {
			File f = new File(resourcePath + resourceHashFile);
			if (f.exists()) {
				in = new FileInputStream(resourcePath + resourceHashFile);				
			} else {				
				AssetManager assetManager = parentActivity.getAssets();
				in = assetManager.open("files/" + resourceHashFile);
			}
			// Read the downloaded hash list, or the bundled one if none was downloaded yet
			BufferedReader r = new BufferedReader(new InputStreamReader(in));
		    StringBuilder total = new StringBuilder();
		    String line;
		    // Lines are joined without separators, which JSON tolerates because newlines are only
		    // whitespace between its tokens.
		    while ((line = r.readLine()) != null) {
		        total.append(line);
		    }
			returnValue = new JSONObject(total.toString());
		} catch (Exception e) {
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}

		return returnValue;
	}

	/**
	 * BasicResponseHandler throws on a non-2xx status, so HTTP errors, network failures and bad
	 * JSON all come back as null.
	 */
	private JSONObject getNewResourceList() {
		JSONObject object = null;
		
		try {
		    HttpClient httpClient = new DefaultHttpClient();
			HttpGet request = new HttpGet(offlineServerURL + resourceHashFile);

			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String response = httpClient.execute(request, responseHandler);			

			object = new JSONObject(response);
		} catch (Exception e) {
		}
		
		return object;
	}

	/**
	 * An entry of the new list counts as changed when no current entry has its url, or the one
	 * that has it differs in hash. For example, current {a.png:1} and new {a.png:2, b.png:3} gives
	 * both entries. A null list or any JSON error gives an empty array, which run treats as up to
	 * date.
	 */
	private JSONArray calculateChangedResources(JSONObject currentResources, JSONObject newResources) {
		JSONArray changedResources = new JSONArray();

		try {
			if (currentResources != null && newResources != null) {
				JSONArray curResHashes = currentResources.getJSONArray("resources");
				JSONArray newResHashes = newResources.getJSONArray("resources");

				for (int i = 0; i < newResHashes.length(); i++) {
					JSONObject res = newResHashes.getJSONObject(i);
					Boolean isNew = true;
					
					// Skip language packages other than the one of the current language
					if (res.getString("url").substring(2).equals(".gz") && !res.getString("url").equals(languageAbbreviation + ".gz")) {
						continue;
					}
					
					for (int j = 0; j < curResHashes.length(); j++) {
						JSONObject resCur = curResHashes.getJSONObject(j);
	
						if (res.getString("url").equals(resCur.getString("url"))) {
							if (res.getString("hash").equals(resCur.getString("hash"))) {
								isNew = false;
							}
							// The first entry with the same url decides; later duplicates in the
							// current list are never looked at.
							break;
						}
					}
					
					if (isNew) {
						changedResources.put(res);
					}
				}
			}
		} catch (Exception e) {
			changedResources = new JSONArray();
		}		
		
		return changedResources;
	}
	
	/**
	 * Mirrors sourceLocation into targetLocation recursively, creating directories as needed and
	 * overwriting files of the same name. Target files that are not in the source are left in
	 * place.
	 */
	private void copyDirectory(File sourceLocation, File targetLocation) throws IOException {        
	    if (sourceLocation.isDirectory()) {
	    	
	        if (!targetLocation.exists() && !targetLocation.mkdirs()) {
	            throw new IOException("Cannot create dir " + targetLocation.getAbsolutePath());
	        }

	        String[] children = sourceLocation.list();
	        for (int i=0; i<children.length; i++) {
	            copyDirectory(new File(sourceLocation, children[i]),
	                    new File(targetLocation, children[i]));
	        }
	    } else {
	        // make sure the parent directory of the target file exists
	        File directory = targetLocation.getParentFile();
	        if (directory != null && !directory.exists() && !directory.mkdirs()) {
	            throw new IOException("Cannot create dir " + directory.getAbsolutePath());
	        }

	        InputStream in = new FileInputStream(sourceLocation);
	        OutputStream out = new FileOutputStream(targetLocation);

	        // Copy the bits from input stream to output stream
	        byte[] buf = new byte[32768];
	        int len;
	        
	        try {
	            while ((len = in.read(buf)) > 0){
	                out.write(buf, 0, len);
	            }
	        } finally {
	            in.close();
	            out.close();
	        }
	    }
	}	
	
	/**
	 * Deletes children first because File.delete only removes empty directories; failed deletions
	 * are ignored.
	 */
	private void deleteRecursive(File fileOrDirectory){
		if (fileOrDirectory.isDirectory()) {
	        for (File child : fileOrDirectory.listFiles()) {
	            deleteRecursive(child);
	        }
		}
	
		fileOrDirectory.delete();
	
	}
	
	/**
	 * Canonical paths resolve ".." segments and symlinks before the prefix test. The added
	 * separator keeps a sibling such as /data/res2 from passing as inside /data/res.
	 */
	private boolean isInsideDirectory(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix);
	}
	
	/**
	 * Returns the first index at or after startIndex where target occurs, or -1. For example, data
	 * "abcabc", target "ca" and start 0 give 2. An empty target, or one longer than the rest of
	 * data, returns -1 at once.
	 */
	private int search(byte[] data, byte[] target, int startIndex) {
		int l = data.length;
	    int tl = target.length;
	    int i, j;
	    
	    if (tl <= 0 || tl > l - startIndex) {
	        return -1;
	    }

	    for (i = startIndex; i <= l - tl; i ++) {
	        for (j = 0; j < tl && data[i+j] == target[j]; j ++);
	        if (j == tl) {
	        	return i;
	        }
	    }
	    
	    return -1;
	}	
	
	/**
	 * The gzip stream holds a run of entries, each framed as start marker, file name, closing
	 * marker, file bytes and end marker. Each entry is written to newDirectory plus its name. An
	 * entry can span several reads, so bytes pile up in dataBuffer until a whole frame is present.
	 */
	private boolean unpack(String gzipFile, String newDirectory) throws IOException {
		FileInputStream fin = new FileInputStream(gzipFile);        
        GZIPInputStream zin = new GZIPInputStream(fin);

        String startPattern1 = "<<< package <<<[start:";
        String startPattern2 = "]>>>>>>";
        String endPattern = "<<< package <<<[end]>>>>>>";        
        
        ByteArrayBuffer dataBuffer = new ByteArrayBuffer(0);        
        byte[] buffer = new byte[32768];
        int c = zin.read(buffer);              
        
        while (c != -1) {
            dataBuffer.append(buffer, 0, c);
        	
            boolean completeDataFileFound = false;
            
            // Extracts every complete entry now buffered before reading more. An incomplete entry
            // stays in the buffer for the next read.
            do {
            	completeDataFileFound = false;
            	
	        	int start = search(dataBuffer.toByteArray(), startPattern1.getBytes(), 0);
	        	
	        	if (start > -1) {
	        		int startFilename = start + startPattern1.length();	        	
	        		int endFilename = search(dataBuffer.toByteArray(), startPattern2.getBytes(), startFilename);
	
	        		if (endFilename > -1) {	        	
	        			int startData = endFilename + startPattern2.length();	        		
	        			int endData = search(dataBuffer.toByteArray(), endPattern.getBytes(), startData);
	
	        			if (endData > -1) {
		            		completeDataFileFound = true;
		            		
		            		String filename = new String(dataBuffer.toByteArray(), startFilename, endFilename - startFilename, "UTF-8");
		            		
		                    File outFile = new File(newDirectory + filename);
		                    // A name that resolves outside newDirectory is not written, but its
		                    // bytes are still dropped below like any other entry.
		                    if (isInsideDirectory(new File(newDirectory), outFile)) {
		                    	FileOutputStream fout = new FileOutputStream(outFile);
		                    	fout.write(dataBuffer.toByteArray(), startData, endData - startData);
		                    	fout.close();
		                    }

		                    // Only the bytes after this entry's end marker are kept, so the next
		                    // search starts at the following entry.
		                    ByteArrayBuffer dataBufferNew = new ByteArrayBuffer(0);
		                    dataBufferNew.append(dataBuffer.toByteArray(), endData + endPattern.length(), dataBuffer.length() - endData - endPattern.length());
		                    dataBuffer = dataBufferNew;
	        			}
	        		}
	        	}
            } while (completeDataFileFound);

            c = zin.read(buffer);                            
        }
        
        zin.close();
        fin.close();
        
        // Returns true whenever nothing threw, even if no entry was found.
        return true;		
	}
	
	/**
	 * Saves one resource under the same relative path in resourceTempPath. Returns false for a
	 * blank name, a path escaping the temp directory, an interruption or any exception.
	 */
	private boolean downloadResource(String resource) {
		if (resource == null || resource.trim().equals("")) {
			return false;
		}
       
        BufferedInputStream inStream = null;
        FileOutputStream fileStream = null;
        try {
            File outFile = new File(resourceTempPath + resource);
            if (!isInsideDirectory(new File(resourceTempPath), outFile)) {
            	return false;
            }
            
            URL downloadUrl = new URL(offlineServerURL + resource);
            URLConnection conn = downloadUrl.openConnection();
            
            conn.setUseCaches(false);
            // Asks for an unencoded body, so the saved bytes match the server file, including the
            // .gz language package.
            conn.setRequestProperty("Accept-Encoding", "identity");

            inStream = new BufferedInputStream(conn.getInputStream());
            // Takes the part up to and including the last '/': "img/a.png" gives "img/", and
            // "a.png" gives an empty string.
            String directories = resource.substring(0, resource.lastIndexOf('/') + 1);
            
            File outDir = new File(resourceTempPath + directories);
            outDir.mkdirs();
            
 	       	fileStream = new FileOutputStream(outFile);
 	       	BufferedOutputStream outStream =  new BufferedOutputStream(fileStream, DOWNLOAD_BUFFER_SIZE);

            byte[] data = new byte[DOWNLOAD_BUFFER_SIZE];
            int bytesRead = 0;
            
            // Checked before each chunk, so interrupting the thread stops the transfer between
            // reads.
            while (!isInterrupted()) {
            	bytesRead = inStream.read(data, 0, data.length);
            	
                if (bytesRead < 0) {
                    break;
                }
                
                outStream.write(data, 0, bytesRead);
            }

            outStream.close();
            fileStream.close();
            inStream.close();
            
            // The partial file is removed so it can never be copied into the resource directory.
            if (isInterrupted()) {
            	outFile.delete();
            	return false;
            } else {
            	// Only the current language package is unpacked, and into the temp directory
            	// itself, so its entries are copied along with the other files.
            	return (resource.equals(languageAbbreviation + ".gz"))
            		? unpack(resourceTempPath + resource, resourceTempPath)
            		: true;
            }
        } catch (Exception e) {
            return false;
        } finally {
            try {
                inStream.close();
                fileStream.close();
            } catch (Exception e) {
            }
        }
	}
	
	/**
	 * Merges the changed entries into the local hash list by url, replacing a matching entry or
	 * appending a new one. The result is saved in resourcePath, where getCurrentResourceList reads
	 * it from then on. Exceptions are swallowed.
	 */
	private void refreshResourceHashes(JSONArray changedResources) {
		OutputStream os = null;
		
		try {
			JSONObject resources = getCurrentResourceList();
			JSONArray resourceList = resources.getJSONArray("resources");

			for (int i = 0; i < changedResources.length(); i++) {
				JSONObject changedResource = changedResources.getJSONObject(i);
				int j = 0;
				 
				for (j = 0; j < resourceList.length(); j++) {
					JSONObject currentResource = resourceList.getJSONObject(j);
					
					if (changedResource.getString("url").equals(currentResource.getString("url"))) {
						resourceList.put(j, changedResource);
						break;
					}
				}
				
				// j reaches the length only when the inner loop found no entry with this url.
				if (j == resourceList.length()) {
					resourceList.put(changedResource);
				}
			}
			
			resources.put("resources", resourceList);

			os = new FileOutputStream(resourcePath + resourceHashFile);
			
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(os);
	        outputStreamWriter.write(resources.toString());
	        outputStreamWriter.flush();
	        outputStreamWriter.close();
		} catch (Exception e) { 
		} finally {
			if (os != null) {
				try { 
					os.close(); 
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	public void run() {
		Message msg;		
		
		// With no temp directory nothing can be staged, so the check ends without any message.
		if (resourceTempPath == null) {
			return;
		}
		
		// Returns the hashes of all downloaded/current resources
		JSONObject currentResources = getCurrentResourceList();
		
		// Returns the hashes of all resources available on the offline server
		JSONObject newResources = getNewResourceList();
		
		// If either list is missing, for example with no network, the run ends without any
		// message.
		if (currentResources == null || newResources == null) {
			return;
		}

		// Determines the resources whose hashes differ from the current ones
		JSONArray changedResources = calculateChangedResources(currentResources, newResources); 

		// Create temp directory for downloaded files
		File outDir = new File(resourceTempPath);
		
		// Clears leftovers from an earlier unfinished run, so only this run's downloads get
		// copied.
		if (outDir.isDirectory()) {
			deleteRecursive(outDir);
		}
		
		outDir.mkdirs();			

		try {
			if (changedResources.length() > 0) {
				msg = Message.obtain(parentActivity.messageHandler, Congress.MESSAGE_RES_DOWNLOAD_STARTED);
				parentActivity.messageHandler.sendMessage(msg); 
								
				int successfullDownloadsCount = 0;
				
				for (int i = 0; i < changedResources.length(); i++) {
					JSONObject resource = changedResources.getJSONObject(i);
					if (downloadResource(resource.getString("url"))) {
						successfullDownloadsCount++;
					}
				}
				
				// If any download failed, nothing is copied and no message is sent. The staged
				// files are removed at the start of the next run.
				if (successfullDownloadsCount == changedResources.length()) {
					// Returns the hashes of all resources available on the offline server
					JSONObject newResourcesValidate = getNewResourceList();
					
					// Checks that the server's resources did not change during the download
					JSONArray changedResourcesValidate = calculateChangedResources(currentResources, newResourcesValidate);
					
					// The two change lists are compared as JSON text, so they must hold the same
					// entries in the same order. Any difference means the server changed during
					// the download, and the staged files are not used.
					if (changedResources.toString().equals(changedResourcesValidate.toString())) {
						// Copy files from temp directory to app directory
						copyDirectory(outDir, new File(resourcePath));
						refreshResourceHashes(changedResources);						
						deleteRecursive(outDir);						

						msg = Message.obtain(parentActivity.messageHandler, Congress.MESSAGE_RES_DOWNLOAD_COMPLETE);
						parentActivity.messageHandler.sendMessage(msg);
					}
				}				
			} else {
				msg = Message.obtain(parentActivity.messageHandler, Congress.MESSAGE_RES_UPTODATE);
				parentActivity.messageHandler.sendMessage(msg);				
			}
		} catch (Exception e) {
			// Any exception in this block, including a failed copy, is reported to the activity as
			// an error.
			msg = Message.obtain(parentActivity.messageHandler, Congress.MESSAGE_RES_ENCOUNTERED_ERROR);
			parentActivity.messageHandler.sendMessage(msg);
		}
	}
}
