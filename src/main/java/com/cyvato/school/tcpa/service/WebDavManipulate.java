/*
 * Provides the file operations of the manipulate interface against a WebDAV server: login, folder
 * create, delete, move and copy, upload, download, listing and rename. It uses WebdavResource
 * objects for most calls, and a fresh commons HttpClient for the MKCOL in mkdir and for one
 * PROPFIND listing path. login() must succeed first, because it sets rootURL and rootResource. The
 * rename, move, copy and delete calls go through rootResource, and the other operations build full
 * URLs from rootURL. Uploads PUT to a temporary name and then rename it into place, while
 * downloads stream through StreamCopy, whose static break flag stopDownload sets; both report
 * progress by firing TransferEvents to the inherited event handler.
 */
package com.cyvato.school.tcpa.service;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.cyvato.school.tcpa.ResourceList;
import com.cyvato.school.tcpa.domain.DomainController;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.event.TransferEvent;
import com.cyvato.school.tcpa.event.TransferEventHandler;
import com.cyvato.school.tcpa.service.db.DataBaseHelper;
import com.cyvato.school.tcpa.service.exception.ErrorURLException;
import com.cyvato.school.tcpa.service.exception.CyvaToFileNotFoundException;
import com.cyvato.school.tcpa.service.exception.CyvaToHttpException;
import com.cyvato.school.tcpa.service.exception.CyvaToIOException;
import com.cyvato.school.tcpa.service.exception.CyvaToInterruptException;
import com.cyvato.school.tcpa.util.FileUtils;
import com.cyvato.school.tcpa.util.IOUtils;
import com.cyvato.school.tcpa.util.PathUtils;
import com.cyvato.school.tcpa.util.UnitUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.HttpsURL;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.http.HttpVersion;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.jackrabbit.webdav.client.methods.MkColMethod;
import org.apache.jackrabbit.webdav.property.DavPropertyName;
import org.apache.jackrabbit.webdav.property.DavPropertyNameSet;
import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.ResponseEntity;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.methods.PropFindMethod;

/**
 * 基於 WebDav 協定的 Manipulate 實作類別。 
 * 
 */
public class WebDavManipulate extends AbstractManipulate {
	
	public static final String SERVERNAME = CyvaToEnv.PORTAL_URI + "/";
	
	// 常用 WebDav 屬性名稱 
	public static final String  DISPLAYNAME       = "displayname";       // 檔案名稱或資料夾名稱
	public static final String  GETLASTMODIFIED   = "getlastmodified";   // 最後修改時間 
	public static final String  GETCONTENTLENGTH = "getcontentlength";   // 檔案長度(Bytes)
	public static final String  GETCONTENTLANGUAGE = "getcontentlanguage";
	public static final String  GETCONTENTTYPE    = "getcontenttype";    // 檔案類別 
	public static final String  GETETAG    = "getetag";    
	public static final String  CREATIONDATE    = "creationdate";
	public static final String  LOCKDISCOVERY    = "lockdiscovery";
	public static final String  RESOURCETYPE    = "resourcetype";
	public static final String  SUPPORTEDLOCK    = "supportedlock";
	public static final String  ISHIDDEN    = "ishidden";       // 是否隱藏 
	public static final String  ISCOLLECTION    = "iscollection"; // 是否為資料夾
	public static final String  SOURCE    = "source";
	
	/**
	 * Set only by login(), from rootURLString. It stays null until then, or if parsing fails, and
	 * upload, list, mkdir, download and isFileExists all build their full URLs from it, so they
	 * need a successful login() first.
	 */
	private HttpURL rootURL = null;              // WebDAV 目錄 URL 的 HttpURL表示法
	/** WebDAV 目錄 URL 的字串表示法 */
	private String rootURLString = "";
	
/**
 * 模擬網路磁碟機的 WebdavResource 物件。
 * 資料夾與檔案均為此類別的實例。 
 */
	private WebdavResource rootResource = null; 
	/**
	 * Stored lower-cased by every constructor. Together with password, it gives the credentials
	 * for the fresh HttpClient that mkdir and the '+' branch of list create on each call.
	 */
	public String userName;                       // 使用者帳號
    public String password;                       // 使用者密碼
	/**
	 * Built once in the base constructor. getUrlResource and getResource copy its user name and
	 * password into every URL or resource they create.
	 */
	private UsernamePasswordCredentials cred = null; // 使用者身分
	/**
	 * Set by removeDownloadingFile on any download failure, and cleared by handlePostDownload and
	 * at the start of download(). While it is set, download() leaves the input stream and the root
	 * resource open instead of closing them.
	 */
	private boolean m_DownloadCanceled = false;  // Download Progress已取消
	/**
	 * Volatile so that stopUpload(), called from another thread, sees the stream of the upload in
	 * progress. Each upload replaces it and none resets it to null, so after the first upload it
	 * always refers to the most recent stream.
	 */
	private volatile PutInputStream inputStream = null; // 存在此處才能停止上傳

    /**
     * Per-entry fields that the '+' branch of list() overwrites for each PROPFIND response and
     * then reads to build that entry's FileInfo. Concurrent list calls on one instance share them.
     */
    public String dirOrFileName = null;
    public boolean isDir = false;
    public FileInfo.FileTypeEnum aType = null;
    public long fileLength = 0;
    public long fileLastModified = 0;
    public HttpURL dirFileURL = null;
    public String localFilePath = null;
    public boolean exists = false;
    HashMap<String,Object> temp = new HashMap<String,Object>();
    
	/**
	 * Contructor of WebDavManipulate.
	 * 
	 * @param aUser 使用者帳號 
	 * @param aPass 使用者密碼
	 */
	public WebDavManipulate(String aUser, String aPass) {
		super();
		// The account name is lower-cased before the credentials are built, so every URL and
		// resource carries the lower-case form whatever case the caller used.
		aUser = aUser.toLowerCase();
		cred = new UsernamePasswordCredentials(aUser, aPass); // 建立使用者身分
		// The inherited fireStarted, fireCompleted and fireManipulateError calls report through
		// this handler, so every constructor path must reach this point.
		eventHandler = new TransferEventHandler();
		this.userName = aUser;
		this.password = aPass;
	}
	
	/**
	 * Contructor of WebDavManipulate.
	 * 
	 * @param aUrl  WebDav 目錄的路徑
	 * @param aUser 使用者帳號 
	 * @param aPass 使用者密碼
	 */
	public WebDavManipulate(String aUrl, String aUser, String aPass) {
		this(aUser, aPass);
		this.userName = aUser.toLowerCase();
		this.password = aPass;
		// Only stored here; login() parses it into rootURL, and list() derives the head URI from
		// it when mapping server paths to local ones.
		rootURLString = aUrl; // WebDav 目錄的路徑
	}
	
	/**
	 * Contructor of WebDavManipulate.
	 * 
	 * @param aHost WebDav 伺服器的 Host Name
	 * @param aPort WebDav 伺服器的 Port 
	 * @param aPath WebDav 目錄名稱 
	 * @param aUser 使用者帳號 
	 * @param aPass 使用者密碼
	 */
	public WebDavManipulate(String aHost, int aPort, String aPath, String aUser, String aPass) {
		this(aUser, aPass);
		this.userName = aUser.toLowerCase();
		this.password = aPass;
		rootURLString = "http://" + aHost + ":" + aPort + "/" + aPath;
	}
	
	// 連線到遠端伺服器
	/* 
	 * getUrlResource:取得遠端伺服器之 URL 資源表示方法
	 * 成功則取得 URL 字串，否則回傳 null
	 */
	@Override
	public boolean login() {
		boolean loginFlag = false;

		// getUrlResource returns null on any parse failure, and isServer() additionally requires
		// an absolute URL with a host, so either failure skips straight to returning false.
		if ((rootURL = getUrlResource(rootURLString)) != null && rootURL.isServer()) {
			
			// rootResource keeps whatever getResource returned even when the checks fail, so a
			// later isConnect() does not retry login() unless it is null. The log calls each build
			// another WebdavResource just for the log text.
			if ((rootResource = getResource(rootURLString)) != null 
					&& rootResource.exists()
					&& rootResource.getStatusCode() == 200) {
				Log.i("here", "rootResource:" + getResource(rootURLString));
				loginFlag = true;
			} else {
				Log.i("here", "rootResource:" + getResource(rootURLString));
				if (rootResource != null) {
					Log.i("here", "rootResource exists? " + rootResource.exists());
					Log.i("here", "rootResource.getStatusCode() == HttpStatus.SC_OK? " + (rootResource.getStatusCode() == 200 ? true : false));
				}
				Log.i("here", "2");
			}
		}
		else{
			Log.i("here", "1");
		}
		// The result is false when the URL fails to parse, is not a server URL, or the root
		// resource is missing, not found or not 200.
		return loginFlag;
	}
	
	/**
	 * 斷開與伺服器的連線。
	 * 
	 * @return 成功回傳 true，否則回傳 false。 
	 */
	@Override
	public boolean logout() {
		// close() treats null as success, so logging out an instance that never logged in returns
		// true. A failed close keeps rootResource, so logout can be retried.
		if (close(rootResource)) {
			rootResource = null;
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 建立一個資料夾
	 * 
	 * @param dirName 資料夾路徑(含目錄路徑)
	 * @return 成功回傳 true，否則回傳 false 
	 * @throws CyvaToHttpException 
	 * @throws CyvaToIOException
	 * @throws ErrorURLException
	 */ 
	@Override
	public synchronized boolean mkdir(String dirName) throws CyvaToHttpException, CyvaToIOException,
			ErrorURLException {
		
		Log.d("debug_tag", "dirName = " + dirName);

		String dirPath = dirName;
		boolean successFlag = false;

		// When "webdav.php" sits at index 0 or later, the text after "webdav.php/" (10 characters
		// plus the slash, 11 in all) becomes the folder path relative to rootURL. For example,
		// "/dav/webdav.php/A/B" gives dirStart 5, and substring(16) is "A/B". A match at index 0
		// is not stripped, because the test is dirStart > 0.
		int dirStart = dirPath.indexOf("webdav.php");
		// The relative folder path is appended to the root URL's text plus "/", so newFoldersName
		// should not begin with a slash when the prefix was stripped.
		String ServerPath = rootURL.toString() + "/";
		Log.d("debug_tag", "ServerPath = " + ServerPath);

		String newFoldersName = dirPath;
		String mkdirPath;

		if(dirStart > 0)
			newFoldersName = dirPath.substring(dirStart + 11, dirPath.length());

		// The last segment is rejoined after its parent with a "/", then "//" is collapsed.
		// For "a/b" this gives "a/b" again. A name without a slash is left as is.
		int index = newFoldersName.lastIndexOf("/");
		if(index != -1){
		
		String dirn =  newFoldersName.substring(index+1, newFoldersName.length());
		Log.d("debug_tag", "dirn = " + dirn);
		
			newFoldersName =newFoldersName.substring(0, index) + "/" + dirn;
			newFoldersName =newFoldersName.replace("//", "/");
		}
		
		Log.d("debug_tag", "newFoldersName = " + newFoldersName);
		// A new client is created on every call, with the stored account set for any host, port
		// and realm, so no connection state is shared with rootResource.
		HttpClient mkdirClient = getNewHttpClient();

		Credentials creds = new UsernamePasswordCredentials(this.userName, this.password);
		mkdirClient.getState().setCredentials(AuthScope.ANY, creds);

		// Process request

        try {
            // encodePathQuery escapes characters such as spaces but keeps "/", so "A/my dir"
            // becomes "A/my%20dir" before it is joined to ServerPath.
            mkdirPath = ServerPath + URIUtil.encodePathQuery(newFoldersName,"UTF-8");
            Log.v("mkdirPath",mkdirPath);
        	Log.d("debug_tag", "mkdirPath= " + mkdirPath);

            MkColMethod mkcolMethod = new MkColMethod(ServerPath + URIUtil.encodePathQuery(newFoldersName,"UTF-8"));
            
            Log.v("debug_tag","final = " + ServerPath + URIUtil.encodePathQuery(newFoldersName, "UTF-8"));
            
            // For paths containing "/dav/webdav.php/GroupShared/", the same MKCOL method object is
            // executed twice. succeeded() then reflects the last execution, but the final result
            // is decided by the existence check below.
            if (mkdirPath.lastIndexOf("/dav/webdav.php/GroupShared/") != -1) {
				mkdirClient.executeMethod(mkcolMethod);
				mkdirClient.executeMethod(mkcolMethod);
			} else {
				mkdirClient.executeMethod(mkcolMethod);
			}
            // This value is only provisional; the existence check below overwrites successFlag.
            if (mkcolMethod.succeeded()) {
                successFlag = true;
            } else {
                successFlag = false;
            }
            // The response body is read into a string only for logging, and releaseConnection then
            // hands the connection back to the client's manager.
            WebDAVResponse objResponse = processResponse(mkcolMethod, true);
            String temp = objResponse.getResponse();
			Log.d("debug_tag", "response = " + temp);
            mkcolMethod.releaseConnection();
			// The returned flag is whether dirName, as passed in and not stripped, now exists on
			// the server. An already existing folder therefore yields true even when the MKCOL
			// itself failed.
			boolean mkResult = isFileExists(dirName);
			Log.v("debug_tag", "exist?= " + mkResult);
            if (mkResult)
				successFlag = true;
			else
				successFlag = false;
        } catch (HttpException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
		return successFlag;
	}
	
	/**
	 * 刪除一個資料夾
	 * 
	 * @param dirName 要刪除的目錄名稱
	 * @return 成功回傳 true，否則回傳 false
	 * @throws CyvaToHttpException
	 * @throws CyvaToIOException
	 * @throws ErrorURLException 
	 */ 
	@Override
	public boolean delDir(String dirName) throws CyvaToHttpException, CyvaToIOException, ErrorURLException {
		// 實作刪除資料夾動作
		Log.w("debug_tag", "delDir=" + dirName);
		
		String dirPath = dirName;

        // A path that lacks "/dav/webdav.php" gets it prefixed, so "/A/B" becomes
        // "/dav/webdav.php/A/B". The caller's path needs a leading slash for this join to produce
        // a valid path.
        if (dirName.lastIndexOf("/dav/webdav.php") == -1) {
            dirPath = "/dav/webdav.php" + dirPath;
        }
		
		try {
			// The DELETE runs through rootResource with a server-relative path, so login() must
			// have set rootResource; the library's boolean result is returned unchanged.
			return rootResource.deleteMethod(dirPath);
		} catch (HttpException e) {
			throw new CyvaToHttpException(e);
		} catch (IOException ioe) {
			throw new CyvaToIOException(ioe);
		}
	}

	/**
	 * 移動一個資料夾
	 * 
	 * @param sourceName 來源檔案路徑
	 * @param destinationName 目的檔案路徑(目錄路徑請勿加 "/" )
	 * @return 成功回傳 true，否則回傳 false
	 * @throws CyvaToHttpException
	 * @throws CyvaToIOException 
	 * @throws ErrorURLException
	 */ 
	@Override
	public boolean moveDir(String sourceName, String destinationName) throws CyvaToHttpException, 
		CyvaToIOException, ErrorURLException {
		String sourcePath = sourceName;
		String destinationPath = destinationName;
		try {
			// Both paths go to rootResource's MOVE unchanged, with no prefixing as in delDir, so
			// callers pass full server paths.
			return rootResource.moveMethod(sourcePath, destinationPath);
		} catch (HttpException e) {
			throw new CyvaToHttpException(e);
		} catch (IOException ioe) {
			throw new CyvaToIOException(ioe);
		}
	}

	/**
	 * 複製一個資料夾
	 * 
	 * @param sourceName 來源檔案路徑
	 * @param destinationName 目的檔案路徑(目錄路徑請勿加 "/" )
	 * @return 成功回傳 true，否則回傳 false
	 * @throws CyvaToHttpException
	 * @throws CyvaToIOException
	 * @throws ErrorURLException 
	 */ 	
	@Override
	public boolean copyDir(String sourceName, String destinationName) throws CyvaToHttpException, 
		CyvaToIOException, ErrorURLException {
		String sourcePath = sourceName;
		String destinationPath = destinationName;
		try {
			// Like moveDir, but sends a COPY through rootResource; the source stays in place.
			return rootResource.copyMethod(sourcePath, destinationPath);
		} catch (HttpException e) {
			throw new CyvaToHttpException(e);
		} catch (IOException ioe) {
			throw new CyvaToIOException(ioe);
		}
	}
	
	/**
	 * 刪除檔案
	 * 
	 * @param path 路徑
	 * @return 成功回傳 true，否則回傳 false
	 * @throws CyvaToHttpException
	 * @throws CyvaToIOException
	 * @throws ErrorURLException
	 */ 
	public boolean delFile(String path) throws CyvaToHttpException, CyvaToIOException,
			ErrorURLException {
	
		String delfilePath = path;

		try {
			// Used by the upload methods both to remove the previous file before the rename and to
			// remove the temporary file after a stopped upload.
			return rootResource.deleteMethod(delfilePath);
		} catch (HttpException e) {
			throw new CyvaToHttpException(e);
		} catch (IOException ioe) {
			throw new CyvaToIOException(ioe);
		}
	}

	/**
	 * 上傳一個檔案 
	 * 
	 * @param folderURLPath WebDav Server上對應的目錄路徑
	 * @param localFilePath 本地端主機上要上傳的檔案路徑
	 * @throws ErrorURLException 
	 * @return 成功回傳 true，否則回傳 false 
	 */ 
	@Override
	public boolean upload(String folderURLPath, String localFilePath)
			throws ErrorURLException, CyvaToHttpException, CyvaToFileNotFoundException,
			CyvaToIOException, SocketException {

		// Joins the folder path to rootURL and throws ErrorURLException before any network call if
		// the result is not a valid URL.
		String fullDirURLPath = PathUtils.fullURLPath(rootURL, folderURLPath);
		WebdavResource dirResource = null;
		WebdavResource fileResource = null;

		String fileName;
		String fileURLPath;
		String tempFileURLPath;

		File localFile;

		TransferEvent event;

		boolean isSucceed = false;

		try {
			// getResource reports failure as null rather than throwing, so null is turned into an
			// IOException here. That exception then leaves as a CyvaToIOException after an error
			// event.
			dirResource = getResource(fullDirURLPath);
			if (dirResource == null)
				throw new IOException("Folder resource unavailable: " + fullDirURLPath);
			// A trailing "/" is ensured so the file name joins as a child, for example
			// "/dav/webdav.php/A" becomes "/dav/webdav.php/A/", and "a.txt" then gives
			// "/dav/webdav.php/A/a.txt".
			String dirPath = dirResource.getPath();
			if (!dirPath.endsWith("/"))
				dirPath = dirPath + "/";
			
			fileName = PathUtils.filename(localFilePath).trim();
			fileURLPath = dirPath + fileName;
			// The data is first written under the final name plus TEMP_EXTENSION_NAME. The
			// existing file under the final name is deleted only after the PUT returns without a
			// stop.
			tempFileURLPath = fileURLPath + CyvaToEnv.TEMP_EXTENSION_NAME;

			// dirResource is re-pointed at the temporary path so that isLocked() checks that path.
			// If it is locked, the method returns false without sending any data.
			dirResource.setPath(tempFileURLPath);
			if (dirResource.isLocked())
				isSucceed = false;
			else
				isSucceed = true;
		} catch (HttpException e) {
			fireManipulateError(null);
			throw new CyvaToHttpException(e);
		} catch (IOException e) {
			fireManipulateError(null);
			throw new CyvaToIOException(e);
		} finally {
			// Closes dirResource only when the upload will not proceed; on success the same
			// resource is reused below and closed by the second finally block.
			if (!isSucceed)
				close(dirResource);
		}
		if (!isSucceed)
			return false;

		try {
			localFile = new File(localFilePath);
			/* Streaming for Upload events dispatch */
			event = new TransferEvent(0, localFile);
			/* Fire the started event */
			fireStarted(event);

            /* Streaming for Upload implementation/events dispatching */

            inputStream = new PutInputStream(localFile, event);
            // The PUT reads the whole local file through the PutInputStream stored in the field,
            // so stopUpload() can reach it. isSucceed now holds the PUT result.
            isSucceed = dirResource.putMethod(tempFileURLPath, inputStream);
            
            dirResource.unlockMethod();// Yes, its un-lock the temp file that it was locked in isLocked method
            
            // -----------POST UPLOAD WORKS -----------------//

            // Delete upload success file and rename
            if (!inputStream.isStopUpload()) {
                delFile(fileURLPath);
                rename(fileName, tempFileURLPath);
                /** sync to site B */
            	String fullFileURLPath = PathUtils.fullURLPath(rootURL, fileURLPath);
            	// A new resource for the final URL is opened only so the code below can read the
            	// server's last-modified time; it is closed in the finally block.
            	fileResource = getResource(fullFileURLPath);
            	
            	// The modification time is synced only when ResourceList.ma is not null and the
            	// eighth character of the local path is "s".
            	if(ResourceList.ma != null && localFilePath.substring(7, 8).equals("s")){
            		Log.i("here", "localFilePath: " + localFilePath);
            		
					Log.i("here","rootURL: "+rootURL);
					Log.i("here","site A: "
									+ localFilePath
											.substring(
													DomainController
															.getLocalRootPath()
															.substring(
																	4,
																	DomainController
																			.getLocalRootPath()
																			.length())
															.length() + 1,
													localFilePath.length()));

					// Maps the local path to a server URL by cutting off the local root. The cut
					// length is the length of getLocalRootPath() without its first four
					// characters, plus one for the separator. For example, a root of "xxxx/mnt/r"
					// has a cut length of 6 + 1 = 7, so "/mnt/r/A/f.txt" gives "A/f.txt", which is
					// joined to rootURL.
					String oldPath = PathUtils
							.fullURLPath(
									rootURL,
									localFilePath
											.substring(
													DomainController
															.getLocalRootPath()
															.substring(
																	4,
																	DomainController
																			.getLocalRootPath()
																			.length())
															.length() + 1,
													localFilePath.length()));
            		
					Log.i("here", "oldPath: " + oldPath);

					// Takes as many leading characters of the parent folder as the trimmed root
					// has, so location equals domain_lo exactly when the file's parent path begins
					// with that root.
					String location = localFile.getParent().substring(
							0,
							DomainController
									.getLocalRootPath()
									.substring(
											4,
											DomainController
													.getLocalRootPath()
													.length()).length());

					Log.i("here", "location: " + location);

					String domain_lo = DomainController.getLocalRootPath()
							.substring(4, DomainController.getLocalRootPath().length());
            		
					Log.i("here", "domain_lo: " + domain_lo);

					// 用rootURL.toString()會變成+號變空白鍵
					if (location.equals(domain_lo)) {
						// Inside the local root, the server time is copied to the local file only
						// when the mapped URL matches the uploaded file's URL. Outside the root it
						// is always copied, so later comparisons see matching times.
						if (oldPath.equals(fullFileURLPath)) {
							localFile.setLastModified(fileResource.getGetLastModified());
						}
					} else {
						localFile.setLastModified(fileResource.getGetLastModified());
					}
				}

            } else {
                Log.i("debug_tag", "上傳失數，刪除暫時檔");
                delFile(tempFileURLPath);
            }

            /* Fire progress complete event */
			fireCompleted(event);
		} catch (FileNotFoundException fnfe) {
			// Each failure fires an error event and is rethrown, wrapped, except SocketException.
			// That one is rethrown as is, and its clause must stay before the IOException clause
			// because SocketException is a subclass.
			fireManipulateError(null);
			throw new CyvaToFileNotFoundException(fnfe);
		} catch (HttpException e) {
			fireManipulateError(null);
			throw new CyvaToHttpException(e);
		} catch (SocketException e) {
			fireManipulateError(null);
			throw e;
		} catch (IOException e) {
			fireManipulateError(null);
			throw new CyvaToIOException(e);
		} finally {
			// Close all opened resources:
			IOUtils.close(inputStream);
			// Both resources are closed on every exit; close() ignores null, so a fileResource
			// that was never opened is harmless.
			close(dirResource);
			close(fileResource);
		}

		// Returns the PUT result, or false from the lock check. A stopped upload also returns the
		// PUT result.
		return isSucceed;
	}

	/**
	 * 上傳資料。
	 * 
	 * @param folderURLPath
	 * @param localFilePath
	 * @param newFileName
	 * @return
	 * @throws ErrorURLException
	 * @throws CyvaToHttpException
	 * @throws CyvaToFileNotFoundException
	 * @throws CyvaToIOException
	 * @throws SocketException
	 */
	public boolean upload(String folderURLPath, String localFilePath,
			String newFileName) throws ErrorURLException, CyvaToHttpException,
			CyvaToFileNotFoundException, CyvaToIOException, SocketException {

		// Behaves like the two-argument upload, except that the file is stored on the server under
		// newFileName instead of the local file's name, and no modification time is synced
		// afterwards.
		String fullDirURLPath = PathUtils.fullURLPath(rootURL, folderURLPath);
		WebdavResource dirResource = null;
		WebdavResource fileResource = null;

		String fileName;
		String fileURLPath;
		String tempFileURLPath;

		File localFile;

		TransferEvent event;

		boolean isSucceed = false;

		try {
			dirResource = getResource(fullDirURLPath);
			if (dirResource == null)
				throw new IOException("Folder resource unavailable: " + fullDirURLPath);
			String dirPath = dirResource.getPath();
			if (!dirPath.endsWith("/"))
				dirPath = dirPath + "/";
			fileName = PathUtils.filename(localFilePath).trim();
			// The name computed from the local path is discarded; only newFileName decides the
			// server file and temporary names.
			fileName = newFileName;
			fileURLPath = dirPath + fileName;
			tempFileURLPath = fileURLPath + CyvaToEnv.TEMP_EXTENSION_NAME;

			dirResource.setPath(tempFileURLPath);
			if (dirResource.isLocked())
				isSucceed = false;
			else
				isSucceed = true;
		} catch (HttpException e) {
			fireManipulateError(null);
			throw new CyvaToHttpException(e);
		} catch (IOException e) {
			fireManipulateError(null);
			throw new CyvaToIOException(e);
		} finally {
			if (!isSucceed)
				close(dirResource);
		}
		if (!isSucceed)
			return false;

		try {
			localFile = new File(localFilePath);
			/* Streaming for Upload events dispatch */
			event = new TransferEvent(0,
					localFile);
			/* Fire the started event */
			fireStarted(event);

			/* Streaming for Upload implementation/events dispatching */
			
            inputStream = new PutInputStream(localFile, event);
            isSucceed = dirResource.putMethod(tempFileURLPath, inputStream);
            
            dirResource.unlockMethod();// Yes, its un-lock the temp file that it was locked in isLocked method
            
            // -----------POST UPLOAD WORKS -----------------//

            // Delete upload success file and rename
            if (!inputStream.isStopUpload()) {
                delFile(fileURLPath);
                rename(fileName, tempFileURLPath);
                String fullFileURLPath = PathUtils.fullURLPath(rootURL, fileURLPath);
                // The resource is opened and then only closed in the finally block; nothing is
                // read from it.
                fileResource = getResource(fullFileURLPath);

            } else {
                delFile(tempFileURLPath);
            }

            /* Fire progress complete event */
			fireCompleted(event);
		} catch (FileNotFoundException fnfe) {
			fireManipulateError(null);
			throw new CyvaToFileNotFoundException(fnfe);
		} catch (HttpException e) {
			fireManipulateError(null);
			throw new CyvaToHttpException(e);
		} catch (SocketException e) {
			fireManipulateError(null);
			throw e;
		} catch (IOException e) {
			fireManipulateError(null);
			throw new CyvaToIOException(e);
		} finally {
			// Close all opened resources:
			IOUtils.close(inputStream);
			close(dirResource);
			close(fileResource);
		}

		return isSucceed;
	}

	/**
	 * 從網址下載檔案至本機暫存，再上傳至 WebDav，並觸發事件。
	 * 
	 * @param folderURLPath
	 * @param fileUrl
	 * @param fileName
	 * @return
	 * @throws ErrorURLException
	 * @throws CyvaToHttpException
	 * @throws CyvaToFileNotFoundException
	 * @throws CyvaToIOException
	 * @throws SocketException
	 */
	public boolean uploadFromUrl(String folderURLPath, String fileUrl,
			String fileName) throws ErrorURLException, CyvaToHttpException,
			CyvaToFileNotFoundException, CyvaToIOException, SocketException {

		HttpURLConnection conn;

		InputStream input = null;
		OutputStream output = null;

		String fullDirURLPath = PathUtils.fullURLPath(rootURL, folderURLPath);
		WebdavResource dirResource = null;
		WebdavResource fileResource = null;

		String fileURLPath;
		String tempFileURLPath;

		File localFile;

		TransferEvent event;

		boolean isSucceed = false;

		String target = "";
		try {
			// Downloads fileUrl over a plain GET into a hidden local file, then uploads that file
			// like upload(). The connect and read timeouts are 20000 ms each.
			URL url = new URL(fileUrl);

			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setDoOutput(false);
			conn.setDoInput(true);
			conn.setReadTimeout(20000);
			conn.setConnectTimeout(20000);
			conn.connect();
			// The local copy goes to "/tcpa/.thumbs" under external storage, and mkdirs creates
			// the folder when it is missing.
			target = Environment.getExternalStorageDirectory() + "/tcpa/.thumbs";

			File tempfolder = new File(target);
			tempfolder.mkdirs();

			// A leading dot hides the copy, so fileName "a.jpg" becomes
			// "<storage>/tcpa/.thumbs/.a.jpg".
			target += "/." + fileName;
			input = conn.getInputStream();
			output = new FileOutputStream(target);

			byte[] data = new byte[4096];
			long total = 0;
			int count;
			// Copies in 4096-byte chunks until read() returns -1; an interrupted connection
			// surfaces as the IOException or SocketException handlers below.
			while ((count = input.read(data)) != -1) {
				total += count;
				output.write(data, 0, count);
			}

			conn.disconnect();

			// 斷開網址檔連線
			dirResource = getResource(fullDirURLPath);
			if (dirResource == null)
				throw new IOException("Folder resource unavailable: " + fullDirURLPath);
			String dirPath = dirResource.getPath();
			if (!dirPath.endsWith("/"))
				dirPath = dirPath + "/";
			fileURLPath = dirPath + fileName;
			tempFileURLPath = fileURLPath + CyvaToEnv.TEMP_EXTENSION_NAME;

			// 尚未產生網址檔至 WEBDAV
			dirResource.setPath(tempFileURLPath);
			// Unlike upload(), a locked temporary path does not stop the method here; isSucceed is
			// overwritten by the PUT result below.
			if (dirResource.isLocked())
				isSucceed = false;
			else
				isSucceed = true;
			
			Log.i("here","isSucceed? "+isSucceed);
			

			localFile = new File(target);

			/* Streaming for Upload events dispatch */
			event = new TransferEvent(0,localFile);
			/* Fire the started event */
			fireStarted(event);

			/* Streaming for Upload implementation/events dispatching */
			inputStream = new PutInputStream(localFile, event);
			Log.i("here", "開始上傳");
            isSucceed = dirResource.putMethod(tempFileURLPath, inputStream);

			dirResource.unlockMethod();// Yes, its un-lock the temp file that it was locked in isLocked method
			
			// -----------POST UPLOAD WORKS -----------------//

            //Delete upload success file and rename
			
            if (!inputStream.isStopUpload()) {
                // fileName is used both as the server name and in the rename, so the hidden local
                // name with its leading dot never reaches the server.
                delFile(fileURLPath);
                rename(fileName, tempFileURLPath);
                String fullFileURLPath = PathUtils.fullURLPath(rootURL, fileURLPath);
                fileResource = getResource(fullFileURLPath);

        		// The same local-root mapping as in upload() is applied to target, the
        		// external-storage path of the temporary copy.
        		if(ResourceList.ma != null && target.substring(7, 8).equals("s")){
        			Log.i("here", "target: " + target);
                		
						Log.i("here","rootURL: "+rootURL);
						Log.i("here","site A: "
										+ target
												.substring(
														DomainController
																.getLocalRootPath()
																.substring(
																		4,
																		DomainController
																				.getLocalRootPath()
																				.length())
																.length() + 1,
														target.length()));

						String oldPath = PathUtils
								.fullURLPath(
										rootURL,
										target
												.substring(
														DomainController
																.getLocalRootPath()
																.substring(
																		4,
																		DomainController
																				.getLocalRootPath()
																				.length())
																.length() + 1,
														target.length()));
                		
						Log.i("here", "oldPath: " + oldPath);

						String location = localFile.getParent().substring(
								0,
								DomainController
										.getLocalRootPath()
										.substring(
												4,
												DomainController
														.getLocalRootPath()
														.length()).length());

						Log.i("here", "location: " + location);

						String domain_lo = DomainController.getLocalRootPath()
								.substring(4, DomainController.getLocalRootPath().length());
                		
						Log.i("here", "domain_lo: " + domain_lo);

						// 用rootURL.toString()會變成+號變空白鍵
						if (location.equals(domain_lo)) {
							if (oldPath.equals(fullFileURLPath)) {
								localFile.setLastModified(fileResource.getGetLastModified());
							}
						} else {
							localFile.setLastModified(fileResource.getGetLastModified());
						}
					}

                } else {
                    Log.i("debug_tag", "上傳失數，刪除暫時檔");
                    delFile(tempFileURLPath);
                }

            //Fire progress complete event
            fireCompleted(event);

            // 刪除暫存檔。
            if (localFile.exists()) {
                localFile.delete();
                Log.i("here", "刪除本地檔案");
            }

		} catch (FileNotFoundException fnfe) {
			Log.i("here", "site 1: " + fnfe);
			fireManipulateError(null);
			throw new CyvaToFileNotFoundException(fnfe);
		} catch (HttpException e) {
			Log.i("here", "site 2: " + e);
			fireManipulateError(null);
			throw new CyvaToHttpException(e);
		} catch (SocketException e) {
			Log.i("here", "site 3:" + e);
			fireManipulateError(null);
			throw e;
		} catch (IOException e) {
			Log.i("here", "site 4:" + e);
			fireManipulateError(null);
			throw new CyvaToIOException(e);
		} finally {
			Log.i("here", "site 5");
			// Close all opened resources:
			try {
				// The local streams are closed before the file is deleted, and any close failure
				// is only printed, so the WebDAV resources below are still closed.
				if (input != null)
					input.close();
				if (output != null)
					output.close();
				// 如果發生例外，在這裡刪除本機檔案
				File temp = new File(target);
				if (temp.exists()) {
					temp.delete();
					Log.i("here", "如果發生例外，在這裡刪除本機檔案");
				}

			} catch (IOException e) {
				e.printStackTrace();
			}

			IOUtils.close(inputStream);
			close(dirResource);
			close(fileResource);
		}

		return isSucceed;
	}

	/**
	 * 停止上傳。
	 * 
	 * @return
	 */
    @Override
    public boolean stopUpload() {
        // Returns true whenever any upload has stored a stream, even one that has already
        // finished. The upload methods read the stop flag through isStopUpload() once putMethod
        // returns.
        if (inputStream != null) {
            inputStream.stopUpload();
        } else
            return false;
        return true;
    }

	/**
	 * 下載檔案後，不顯示訊息。
	 * 
	 * @param fileURLPath
	 * @param localFolderPath
	 * @param isOpenFile
	 * @param context
	 * @param leng
	 * @return
	 * @throws ErrorURLException
	 * @throws CyvaToFileNotFoundException
	 * @throws CyvaToIOException
	 * @throws SocketException
	 */
    public String download_no_msg(String fileURLPath, String localFolderPath, boolean isOpenFile, Context context, long leng)
            throws ErrorURLException, CyvaToFileNotFoundException, CyvaToIOException, SocketException {

        FileOutputStream output = null;

        String fullFileURLPath = fileURLPath;
        File localFile = null;
        // The static StreamCopy break flag is shared by all downloads, so it is cleared here.
        // Otherwise an earlier stopDownload would abort this transfer at once.
        StreamCopy.setBreakTransfer(false);

        String s = localFolderPath;
        // Only "%20" is decoded in the local folder path; every other escape stays literal in the
        // directory name.
        if (localFolderPath.lastIndexOf("%20") != -1) {
            localFolderPath = localFolderPath.replace("%20", " ");
            s = localFolderPath;
        }
        File localDir = new File(s);

        if (!localDir.exists())
            localDir.mkdirs();
        try {
            String fileName = PathUtils.filename(fullFileURLPath);

            // A file name without a "." gives an empty extension.
            int last_index = fileName.lastIndexOf(".");
            String ext = last_index >= 0 ? fileName.substring(last_index) : "";

            localFile = new File(localDir, fileName);
            // An existing local file is never downloaded again; its name is returned as if the
            // download had happened.
            if (!localFile.exists()) {

                output = new FileOutputStream(localFile);

				WebdavResource tempResource = null;
				InputStream input = null;
				try {

				// The GET runs through a resource on the root URL, with "/dav/thumbdav.php"
				// swapped for "/dav/webdav.php". fullFileURLPath is passed as given and is not
				// joined with rootURL.
				tempResource = getResource(rootURL.getURI().replace("/dav/thumbdav.php", "/dav/webdav.php"));
				input = tempResource.getMethodData(fullFileURLPath);
				String length = tempResource.getHttpURL().toString();

				String length2 = "" + tempResource.getGetContentLength();
				long sourcefileSize = tempResource.getGetContentLength();
				Log.v("debug_tag","leng = " + leng);

                // The size reported to StreamCopy is the caller's leng, not the server's length,
                // together with the Android context and the file name.
                StreamCopy.transfer(
                		input, 
                		output, 
                		leng, 
                		context, 
                		fileName);

                // The stream is closed here so a close failure becomes an IOException, and
                // IOUtils.close in the finally block closes it again.
                output.close();
				} finally {
					IOUtils.close(input);
					close(tempResource);
					IOUtils.close(output);
				}
            }

            return fileName;
        } catch (FileNotFoundException fnfe) {
            throw new CyvaToFileNotFoundException(fnfe);
        } catch (CyvaToInterruptException interruptException) {
            removeDownloadingFile(localFile);
            throw new CyvaToIOException(interruptException);
        } catch (SocketException e) {
            removeDownloadingFile(localFile);
            throw e;
        } catch (IOException e) {
            removeDownloadingFile(localFile);
            // The message "Couldn't get file" marks a missing remote file and maps to
            // CyvaToFileNotFoundException.
            if (e.getMessage() != null && e.getMessage().contains("Couldn't get file")) {
                throw new CyvaToFileNotFoundException(e);
            } else {
                throw new CyvaToIOException(e);
            }
        }
    }

	/**
	 * 下載消息影像。
	 * 
	 * @param fileURLPath
	 * @param localFolderPath
	 * @param isOpenFile
	 * @return
	 * @throws ErrorURLException
	 * @throws CyvaToFileNotFoundException
	 * @throws CyvaToIOException
	 * @throws SocketException
	 */
    public String download_thumb(String fileURLPath, String localFolderPath, boolean isOpenFile)
            throws ErrorURLException, CyvaToFileNotFoundException, CyvaToIOException, SocketException {

        FileOutputStream output = null;

        String fullFileURLPath = fileURLPath;
        File localFile = null;
        StreamCopy.setBreakTransfer(false);

	    	String[] rss = new String[]{":", "/", "?", "#", "[", "]", "@", "!", "$", "&", "'", "(", ")", "*", "+", ",", ";", "=", " ", "{", "}"};
	    	String[] replace = new String[]{"%3A","%2F","%3F","%23","%5B","%5D","%40","%21","%24","%26","%27","%28","%29","%2A","%2B","%2C","%3B","%3D","%20","%7B","%7D"};
	    	int[] dec = new int[]{58,47,63,35,91,93,64,33,36,38,39,40,41,42,43,44,59,61,32,123,125};

        String s = localFolderPath;
        if (localFolderPath.lastIndexOf("%20") != -1) {
            localFolderPath = localFolderPath.replace("%20", " ");
            s = localFolderPath;

        }

        File localDir = new File(s);
        if (!localDir.exists())
            localDir.mkdirs();
        try {
            String fileName = PathUtils.filename(fullFileURLPath);

            int last_index = fileName.lastIndexOf(".");
            String ext = last_index >= 0 ? fileName.substring(last_index) : "";

            localFile = new File(localDir, fileName);

            // As in download_no_msg, an existing local file is kept and returned without any
            // request.
            if (!localFile.exists()) {
                output = new FileOutputStream(localFile);

                WebdavResource tempResource = null;
				InputStream input = null;
				try {

				// The thumbnail is fetched through the main WebDAV script, with the same path swap
				// as in download_no_msg.
				tempResource = getResource(rootURL.getURI().replace("/dav/thumbdav.php", "/dav/webdav.php"));
				input = tempResource.getMethodData(fullFileURLPath);
				String length = tempResource.getHttpURL().toString();

				String length2 = "" + tempResource.getGetContentLength();
				long sourcefileSize = tempResource.getGetContentLength();

                // The expected size comes from tempResource's content length, the resource on the
                // root URL, not from a caller argument as in download_no_msg.
                StreamCopy.transfer(input, output, sourcefileSize);

                output.close();
				} finally {
					IOUtils.close(input);
					close(tempResource);
					IOUtils.close(output);
				}
            }
           
            return fileName;
        } catch (FileNotFoundException fnfe) {
            throw new CyvaToFileNotFoundException(fnfe);
        } catch (CyvaToInterruptException interruptException) {
            removeDownloadingFile(localFile);
            throw new CyvaToIOException(interruptException);
        } catch (SocketException e) {
            removeDownloadingFile(localFile);
            throw e;
        } catch (IOException e) {
            // Failure handling matches download_no_msg: the partial file is removed, and the
            // "Couldn't get file" message maps to CyvaToFileNotFoundException.
            removeDownloadingFile(localFile);
            if (e.getMessage() != null && e.getMessage().contains("Couldn't get file")) {
                throw new CyvaToFileNotFoundException(e);
            } else {
                throw new CyvaToIOException(e);
            }
        }

    }

	/**
	 * 檢查下載檔案的總大小是否達到傳輸警示大小。
	 * 
	 * @param arylist
	 * @return
	 */
	public boolean check_download_limit(
			ArrayList<HashMap<String, Object>> arylist) {
		long total_size = 0;
		String fullFileURLPath = "";
		for (HashMap<String, Object> map : arylist) {
			// Each map must hold a non-null "Path" entry.
			String path = map.get("Path").toString();
			// Paths holding CYVATO_URL are rewritten to the "/dav/webdav.php" script path before
			// resolving.
			path = path.replace(CyvaToEnv.CYVATO_URL, "/dav/webdav.php");
			try {
				fullFileURLPath = PathUtils.fullURLPath(rootURL, path);
			} catch (Exception e) {
                Log.w("debug_tag", "grab full file url path failed, error: " + e.getMessage());
                continue;
			}

			// Unreadable entries count as 0 bytes because getLength swallows errors. An entry
			// whose path fails to resolve is skipped.
			total_size += getLength(fullFileURLPath);
		}
        Log.w("debug_tag", "total_size = " + total_size);

		// An empty list sums to 0, so it returns true only if the alert size is 0 or less.
		if (total_size >= CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 取得 fileURLPath 的檔案大小。
	 * 
	 * @param fileURLPath
	 * @return
	 */
	private long getLength(String fileURLPath) {
		String temp = fileURLPath;

        // decode has done, but it got '+' sign too, which is a mis-handled sign of it,
        // so it is needed to join the decode as below:
        // It was come from original file's name
        if (fileURLPath.indexOf("%2b") >= 0) {
            // URLDecoder.decode without a charset uses the platform default. It turns "%2b" into
            // "+" and also any literal "+" into a space, so "a%2bb" gives "a+b". Only the
            // lower-case "%2b" triggers the decode.
            temp = URLDecoder.decode(temp);
        }

        long contentlengthLong = 0;

        WebdavResource rfolder = null;
        try {
            // When getResource returns null, the following call throws. The general catch absorbs
            // that, so the size stays 0.
            rfolder = getResource(temp);
            contentlengthLong = rfolder.getGetContentLength();
            Log.w("debug_tag", "length = " + contentlengthLong);
        } catch (Exception e) {
            Log.w("debug_tag", "checking total size failed, error: " + e.getMessage());
        } finally {
            close(rfolder);
        }

		return contentlengthLong;
	}

	/**
	 * 檔案下載。
	 */
	@Override
	public boolean download(String fileURLPath, String localFolderPath,
			boolean isOpenFile) throws ErrorURLException, CyvaToFileNotFoundException,	CyvaToIOException, SocketException {
		
        InputStream input = null;
        FileOutputStream output = null;

        // decode has done, but it got '+' sign too, which is a mis-handled sign of it,
        // so it is needed to join the decode as below:
        // It was come from original file's name
        if (fileURLPath.indexOf("%2b") >= 0) {
            // The same "%2b" decode as in getLength, applied before the URL is joined to rootURL.
            fileURLPath = URLDecoder.decode(fileURLPath);
        }
        //
        // fullFileURLPath is URL that is joined of fileURLPath & rootURL
        String fullFileURLPath = PathUtils.fullURLPath(rootURL, fileURLPath);

        File localFile = null;
		WebdavResource fileResource = null;
		WebdavResource tempResource = null;
		StreamCopy.setBreakTransfer(false);
		// A flag left set by a failed download_no_msg or download_thumb must not keep this
		// download's stream open.
		m_DownloadCanceled = false;

		try {
			File localDir = new File(localFolderPath);

			String fileName = PathUtils.filename(fileURLPath);
			localFile = new File(localDir, fileName);
			// The output file is created, or truncated, before any network call. Failures after
			// this point remove it through removeDownloadingFile, except FileNotFoundException.
			output = new FileOutputStream(localFile);

			
			// fileResource supplies the metadata and the event source. The bytes come from a GET
			// on tempResource, the root resource, for the full path.
			fileResource = getResource(fullFileURLPath);
			tempResource = getResource(rootURL.getURI());
			input = tempResource.getMethodData(fullFileURLPath);
			
					// Rewrites fileResource's raw path: PORTAL_URI is stripped and every "+"
					// becomes "%2B". For example, PORTAL_URI + "/dav/webdav.php/a+b.txt" gives the
					// raw path "/dav/webdav.php/a%2Bb.txt".
					String temp = fileResource.getHttpURL().toString();
					HttpURL url_fix = fileResource.getHttpURL();
					String host_alternate=CyvaToEnv.PORTAL_URI;
					temp = temp.replace(host_alternate, "");
					// first, this double call twist for join a '+' sign as '%2B'
					String stemp = temp.replace("+", "%2B");
					// then, change to char array for rawPath
					char[] temp_f=stemp.toCharArray();
					try{
						// in this part, it was applied the char array contains
						// the '%2B' instead of '+' as an URI sign
				url_fix.setRawPath(temp_f);
				fileResource.setHttpURL(url_fix);
				Log.i("debug_tag", "after fix= " + url_fix.toString());
					}catch(Exception ex){
						Log.w("debug_tag","error= " + ex.getMessage());
				Log.i("debug_tag", "error, after fix= " + url_fix.toString());
			}

            TransferEvent event = null;
			
            // The event kind follows isOpenFile, 2 when true and 1 when false;
            // callForCompleteDownlaod uses the same numbering.
            if (isOpenFile) {
                event = new TransferEvent(2, fileResource);
            } else {
                event = new TransferEvent(1, fileResource);
            }
			fireStarted(event);

            // After stopDownload, this throws CyvaToInterruptException.
            StreamCopy.transfer(input, output, event);

			// The result reports whether the local modification time could be set to the server's
			// time, which needs the local file, fileResource and the setLastModified call to
			// succeed.
			boolean modifiedDate = setLocalFileServerModificationDate(localFile, fileResource);
            
            //log the file information into SQLite db
            try {
				String localFileLocation = DomainController.getLocalRootPath();
				// The record name is the local root plus the text after "webdav.php" (10
				// characters, so the leading "/" is kept). "/dav/webdav.php/A/f.txt" gives root +
				// "/A/f.txt"; without the marker, the whole path is appended.
				int webdavIndex = fileURLPath.indexOf("webdav.php");
				String itemName;

				if (webdavIndex >= 0) {
					itemName = localFileLocation + fileURLPath.substring(webdavIndex + 10, fileURLPath.length());
				} else {
					itemName = localFileLocation + fileURLPath;
				}

				// The history entry records the current time, not the server time just applied,
				// and the size of the file as written locally.
				String localLastModified = UnitUtils.convertTime(System.currentTimeMillis());
				long localPreciseLastModified = System.currentTimeMillis();
				String localSize = UnitUtils.convertUnit(localFile.length());
				long localPreciseSize = localFile.length();
				int localImg = IconParser.file_Icon(FileUtils.getExtension(localFile.getName()).toLowerCase());

				// trace if the cache location exists before inserting sync history into SQLITE DB
				String fix_location = localFileLocation.replace(CyvaToEnv.CYVATO_LOCAL_DIR, CyvaToEnv.CYVATO_LOCAL_CACHE);
				String fix_name = itemName.replace(CyvaToEnv.CYVATO_LOCAL_DIR, CyvaToEnv.CYVATO_LOCAL_CACHE);

				// When the cache-rooted form of the local root exists, both the location and the
				// item name are stored with CYVATO_LOCAL_CACHE in place of CYVATO_LOCAL_DIR.
				if (new File(fix_location).exists()) {
					
					DataBaseHelper.getInstance().newHistory(
							fix_location,
	                		fix_name,
	                		localLastModified, 
	                		localPreciseLastModified,
	                		localSize,
	                		localPreciseSize,
	                		localImg
	                );

				} else {
					DataBaseHelper.getInstance().newHistory(
							localFileLocation,
	                		itemName, 
	                		localLastModified,
	                		localPreciseLastModified,
	                		localSize,
	                		localPreciseSize,
	                		localImg
	                );
				}

            } catch (Exception e) {
                Log.w("debug_tag", "download record insert failed, " + e.getMessage());
            }
			fireCompleted(event);
			return modifiedDate;
        } catch (FileNotFoundException fnfe) {
            fireManipulateError(null);
            throw new CyvaToFileNotFoundException(fnfe);
        } catch (CyvaToInterruptException interruptException) {
            removeDownloadingFile(localFile);
            throw new CyvaToIOException(interruptException);
        } catch (SocketException e) {
            fireManipulateError(null);
            removeDownloadingFile(localFile);
            throw e;
        } catch (IOException e) {
            removeDownloadingFile(localFile);
            fireManipulateError(null);
            if (e.getMessage() != null && e.getMessage().contains("Couldn't get file")) {
                throw new CyvaToFileNotFoundException(e);
            } else {
                throw new CyvaToIOException(e);
            }
        } finally {
            // Runs on every exit, including the normal return and each rethrow. After a failed or
            // stopped download tempResource stays open like the stream: closing it would read the
            // rest of the file first.
            boolean canceled = m_DownloadCanceled;
            // The flag is read before handlePostDownload resets it, which is what keeps
            // tempResource open after a failure.
            handlePostDownload(input, output, fileResource);
            if (!canceled)
                close(tempResource);
        }
	}

	/**
	 * A file that cannot be deleted now is scheduled for deletion when the VM exits.
	 */
	private void removeDownloadingFile(File localFile) {
		if (localFile != null && localFile.exists()) {
			boolean del = localFile.delete();
			if (!del) {
				localFile.deleteOnExit();
			}
		}
		// Indicate that user cancels download operation.
		m_DownloadCanceled = true;
	}

	private void handlePostDownload(InputStream input, FileOutputStream output,
			WebdavResource fileResource) {
		// After a failed or stopped download the input stream is left open, since closing it
		// reads the rest of the file first. The flag is then reset so the next download starts
		// clear, and the output and resource are always closed.
		if (!m_DownloadCanceled) {
			IOUtils.close(input);
		}
		m_DownloadCanceled = false;
		// Closing is independent of the cancel flag, so the resource and the local output are
		// released on every exit.
		close(fileResource);
		IOUtils.close(output);
	}

	private boolean setLocalFileServerModificationDate(File localFile, WebdavResource fileResource) {
		// Returns false when there is nothing to stamp: a null or missing local file, or no server
		// resource.
		if (localFile == null || !localFile.exists() || fileResource == null) {
			return false;
		}
		// The server time is passed unchanged to File.setLastModified, which takes milliseconds
		// since the epoch; the boolean result is what download() returns.
		long serverDate = fileResource.getGetLastModified();
		return localFile.setLastModified(serverDate);
	}

	@Override
	public void stopDownload(File tmpDownloadFile) {
		// Sets the static break flag, which affects every transfer reading it, not just one file;
		// the file argument is ignored.
		StreamCopy.setBreakTransfer(true);
	}

	@Override
	public void callForCompleteDownlaod(File localDownloadFile, boolean isOpenFile) throws ErrorURLException {
		Log.i("debug_tag", "call for complete download");
		// Fires started and then completed back to back with no transfer in between, with the
		// event kind chosen from isOpenFile as in download().
		TransferEvent event = null;
        if (isOpenFile) {
            event = new TransferEvent(2, localDownloadFile);
        } else {
            event = new TransferEvent(1, localDownloadFile);
        }

        // Fire the started event
        fireStarted(event);
        // Fire progress complete event
        fireCompleted(event);
	}
	
	/**
	 * 列出目錄內容。
	 */
	@Override
	public FileInfoList list(String folderPath, String localDownloadPath)
			throws ErrorURLException, CyvaToHttpException, CyvaToIOException {

		// Both branches need folderPath to resolve against rootURL; an invalid result throws
		// ErrorURLException before any request.
		String parentPathURL = PathUtils.fullURLPath(rootURL, folderPath);

		int plusIndex = folderPath.indexOf("+");
		int encodedPlusIndex = folderPath.indexOf("%2b");

        // The PROPFIND branch runs only when folderPath contains both a literal "+" and a
        // lower-case "%2b"; every other path takes the WebdavResource listing further down.
        if (plusIndex >= 0 && encodedPlusIndex >= 0) {
			HashMap<String, Object> temp = new HashMap<String, Object>();
			temp = DataBaseHelper.getInstance().GetDomainInfo();
			String servername = temp.get("PORTAL_URI") + "/";
			
			String dirPathItself = parentPathURL.substring(servername.lastIndexOf("/"), parentPathURL.length()) + "/";
			dirPathItself = dirPathItself.replace("//", "/");
			FileInfoList fileList = null;
			HttpClient listClient = getNewHttpClient();

			Credentials creds = new UsernamePasswordCredentials(this.userName, this.password);
			listClient.getState().setCredentials(AuthScope.ANY, creds);

			DavPropertyNameSet nameSet = new DavPropertyNameSet();
			nameSet.add(DavPropertyName.create(DISPLAYNAME));

			// change the parentPathURL with urlEncoding, because of bypass the symbols
			int dirStartPos = parentPathURL.indexOf("webdav.php");
			// Splits right after "webdav.php/" (index + 11) and encodes only the remainder, so
			// "…/webdav.php/A b" becomes "…/webdav.php/A%20b".
			String prefix = parentPathURL.substring(0, dirStartPos + 11);
			String postfix = parentPathURL.substring(dirStartPos + 11, parentPathURL.length());

			// try to encode the path and put it again together
			try {
				parentPathURL = prefix + URIUtil.encodePathQuery(postfix, "UTF-8");
			} catch (URIException e) {
				e.printStackTrace();
			}

			Log.w("debug_tag", "folderPath = " + parentPathURL);

			// PropFindMethod and getResponses from LibWebdav
			PropFindMethod method = new PropFindMethod(parentPathURL, 1);

			// Errors are only printed, and the responses are then read from whatever the method
			// holds.
			try {
				listClient.executeMethod(method);
			} catch (HttpException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			Enumeration<?> responses = method.getResponses();
			method.getAllResponseURLs();
			fileList = new FileInfoList();
			
			while(responses.hasMoreElements()) {
				// Only exists and isDir are reset here. fileLength, fileLastModified and
				// localFilePath keep the previous entry's values unless this entry's properties
				// overwrite them.
				this.exists = false;
				this.isDir = false;
				ResponseEntity response = (ResponseEntity) responses.nextElement();

				String entryURL = response.getHref();
				Log.w("debug_tag", "entryURL= " + entryURL);

                this.dirOrFileName = null;
				boolean isDirItself = false;

				this.dirOrFileName = PathUtils.filename(URLDecoder.decode(entryURL));
				Log.v("entryUrl", URLDecoder.decode(entryURL));

				try {
					this.dirFileURL = new HttpURL(entryURL);
				} catch (URIException e2) {
					e2.printStackTrace();
				}

				// An href ending in "/" is a folder. Its name comes from the parent path of the
				// decoded href, and it counts as the listed folder itself when it equals
				// dirPathItself exactly.
				if (entryURL.endsWith("/")) {
					this.isDir = true;
                    this.dirOrFileName = null;
                    this.dirOrFileName = PathUtils.filename(PathUtils.dirname(URLDecoder.decode(entryURL)));
					if (dirPathItself.compareTo(URLDecoder.decode(entryURL)) == 0) {
						isDirItself = true;
					} else {
						isDirItself = false;
					}
                    Log.v("dirName", this.dirOrFileName);
				}

				Enumeration<?> properties = response.getProperties();

				while (properties.hasMoreElements()) {
					Property property = (Property) properties.nextElement();
					
					DateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
					if (property.getLocalName().equals(GETLASTMODIFIED)) {
						String lastmodifyTime = property.getPropertyAsString();
						// The deprecated Date(String) constructor parses the HTTP date text; df is
						// used only to format it for the log.
						Date testDate = new Date(lastmodifyTime);
						Log.v("lastModifyDate", df.format(testDate));
						this.fileLastModified = 0;
						this.fileLastModified = testDate.getTime();
						Log.v("displayName", lastmodifyTime);
						Log.v("displayName", lastmodifyTime);
					}

					if (property.getLocalName().equals(GETCONTENTLENGTH)) {
						String contentLength = property.getPropertyAsString().trim();
						long contentLengthLong = Long.parseLong(contentLength);
						this.fileLength = 0;
						this.fileLength = contentLengthLong;
					}
					
					// Recomputed for every property of the entry, always with the same result. The
					// local path is the href path without the root's head URI, decoded as UTF-8,
					// and existence is checked under localDownloadPath.
					String headURI = PathUtils.headUri(rootURLString);
					this.localFilePath = null;
					try {
						this.localFilePath = PathUtils.noHeadURI(headURI, this.dirFileURL.getPath());
						this.localFilePath = URIUtil.decode(this.localFilePath, "UTF-8");
					} catch (URIException e2) {
						e2.printStackTrace();
					}
					

					this.exists = FileUtils.getFileExists(localDownloadPath + this.localFilePath);

				}
				
				
				String aFilePath = null;
				String aLocalFilePath = null;
				String aLocalDownloadPath = null;
				String aLocalRelativePath = null;
				

				// check if percent 2b or '+' still exists in string, if true lets fix it!
				if (parentPathURL.indexOf("%2b") > 0 || parentPathURL.indexOf("+") > 0) {
					
					try {
						// Replace '+' sign for '%2b', twisted it in URI for rawPath, else in folders the file upload
						// will be fail
						String faultsign = "+";
						String fixsign = "%2b";
						parentPathURL = parentPathURL.replace(faultsign, fixsign);

						aFilePath = URIUtil.decode(parentPathURL, "UTF-8")
						+ File.separatorChar + this.dirOrFileName;

					} catch (URIException uriExecption) {
						uriExecption.printStackTrace();
					}

					aLocalFilePath = this.localFilePath;
					// Keeps only the last segment of localDownloadPath, so "/sdcard/tcpa/user"
					// gives "user".
					aLocalDownloadPath = localDownloadPath.substring(localDownloadPath.lastIndexOf(File.separator) + 1, localDownloadPath.length());
					aLocalRelativePath = this.localFilePath;

				} else {
					// File.separatorChar is "/" on Android, so this forms a URL-style child path.
					aFilePath = parentPathURL + File.separatorChar + this.dirOrFileName;
					aLocalFilePath = this.localFilePath;
					aLocalDownloadPath = localDownloadPath.substring(localDownloadPath.lastIndexOf(File.separator) + 1, localDownloadPath.length());
					aLocalRelativePath = this.localFilePath;
				}

				// Files are always added; folders are added unless they are the listed folder
				// itself.
				if (!isDir) {
					fileList.add(new FileInfo(this.dirOrFileName,
							FileInfo.FileTypeEnum.File, aFilePath,
							aLocalFilePath, aLocalDownloadPath,
							aLocalRelativePath, this.exists, this.fileLength,
							this.fileLastModified));
				} else { // 是目錄
					if (isDirItself == false) {
						fileList.add(new FileInfo(this.dirOrFileName,
								FileInfo.FileTypeEnum.Directory, aFilePath,
								aLocalFilePath, aLocalDownloadPath,
								aLocalRelativePath, this.exists, this.fileLength,
								this.fileLastModified));
					}
				}
			}
			
			new FileInfoList();
			
		return fileList;
		}
        // normal behavior
        String parentURL = PathUtils.fullURLPath(rootURL, folderPath); // 完整的 URL路徑
        WebdavResource parentResource = null;

        try {

            String tag = "webdav";
            Log.d(tag, "parentURL = " + parentURL);
            parentResource = getResource(parentURL);
            Log.d(tag, "getsource...");
            FileInfoList fileList = new FileInfoList();

            WebdavResource[] subResources = parentResource.listWebdavResources(); // 所有的檔案與目錄資訊
            Log.d(tag, "rootURL = " + rootURLString);
			String headURI = PathUtils.headUri(rootURLString);
			Log.d(tag, "headURI = " + headURI);
			
			for (int i = 0; i < subResources.length; i++) {
				// Each child's server path loses the root's head URI to give the relative local
				// path, which is checked for a local copy under localDownloadPath.
				String localFilePath = PathUtils.noHeadURI(headURI, subResources[i].getPath());
				boolean exists = FileUtils.getFileExists(localDownloadPath
						+ localFilePath);

				Log.v("subResources[i]", subResources[i].toString());
				Log.v("folderPath", folderPath.toString());
				Log.v("localFilePath", localFilePath.toString());
				Log.v("localDownloadPath", localDownloadPath.toString());
				fileList.add(new FileInfo(subResources[i], folderPath,
						localFilePath, localDownloadPath, exists)); // 加入列表

				// Each child resource is closed once its FileInfo has been built, and the parent
				// is closed in the finally block.
				close(subResources[i]);
			}
			return fileList;
		} catch (HttpException e) {
			throw new CyvaToHttpException(e);
		} catch (IOException e) {
			throw new CyvaToIOException(e);
		} finally {
			close(parentResource);
		}
	}

	/**
	 * 重新命名檔案。
	 */
	@Override
	public boolean rename(String newName, String absPath)
			throws CyvaToHttpException, CyvaToIOException, ErrorURLException {

		String source = absPath;
		String _abs_without_fileName = PathUtils.dirname(absPath);
		// The new name replaces the last segment of absPath. With absPath "/d/A/old.txt", a
		// dirname of "/d/A" and newName "new.txt", the destination is "/d/A/new.txt".
		String destination = _abs_without_fileName + "/" + newName;
		try {

			// URL validation
			if (newName.contains("/") || newName.contains("*")
					|| newName.contains(":") || newName.contains("?")
					|| newName.contains("<") || newName.contains(">")
					|| newName.contains("|") || newName.contains("\\")
					|| newName.contains("\"")) {
				return false;
			}
			// The rename is a MOVE through rootResource, so it needs a successful login.
			return rootResource.moveMethod(source, destination);
		} catch (HttpException e) {
			throw new CyvaToHttpException(e);
		} catch (IOException ioe) {
			throw new CyvaToIOException(ioe);
		}

	}

	@Override
	public boolean isConnect() {
		// login() runs only when no root resource exists yet. If it leaves rootResource null, the
		// exists() call throws, and the catch turns that into false.
		if (rootResource == null) {
			this.login();
		}
		boolean exists = false;
		try {
			exists = rootResource.exists();
		} catch (Exception e) {
            Log.w("debug_tag", "isConnect check failed, " + e.getMessage());
        }
		return exists;
	}

	public boolean isFileExists(String fileURL) {
		WebdavResource fileResource = null;
		boolean isExist;
		try {
			// An invalid URL or a null resource both yield false; the resource is closed on every
			// exit.
			String fullFileURL = PathUtils.fullURLPath(rootURL, fileURL);
			fileResource = getResource(fullFileURL);

			isExist = fileResource != null && fileResource.exists();
		} catch (ErrorURLException e1) {
			return false;
		} finally {
			close(fileResource);
		}
		return isExist;
	}

	/**
	 * 傳入http網址，傳回 HttpURL 物件。
	 * 
	 * @param httpURL
	 * @return
	 */
	private HttpURL getUrlResource(String httpURL) {
		HttpURL url;
		try {
			// The value returned is built from the decoded text, as an HttpsURL or an HttpURL to
			// match the scheme. Any exception returns null, which makes login() return false.
			if (httpURL.toLowerCase().startsWith("https")) {
				url = new HttpsURL(httpURL);
			} else {
				url = new HttpURL(httpURL);
			}
			
			String temp = URLDecoder.decode(
					url.toString().replace("+", "%2B").replace(" ", "%20"));
			HttpURL tempUrl = (url instanceof HttpsURL) ? new HttpsURL(temp) : new HttpURL(temp);
			
			// 設定使用者名稱與密碼
			url.setUserinfo(cred.getUserName(), cred.getPassword());
			tempUrl.setUserinfo(cred.getUserName(), cred.getPassword());
			temp = tempUrl.toString().replace("+", "%2B");
			
			// strip everything before the WebDav script path
			String test = temp;
			if (test.lastIndexOf("/dav/webdav.php") != -1) {
				int test_index = test.indexOf("/dav/webdav.php");
				test = test.substring(0, test_index);
				Log.w("debug_tag", "string = " + test);
				temp = temp.replace(test, "");
			} else if (test.lastIndexOf("/dav/thumbdav.php") != -1) {
				int test_index = test.indexOf("/dav/thumbdav.php");
				test = test.substring(0, test_index);
				Log.w("debug_tag", "string = " + test);
				temp = temp.replace(test, "");
			}
			
			Log.d("debug_tag", "temp_url =" + temp);
			
			char[] final_path = temp.toCharArray();
			// The raw path is set exactly, so scheme, host and user info stay from tempUrl while
			// the path keeps its escapes such as "%2B".
			tempUrl.setRawPath(final_path);
			
			url = tempUrl;
		} catch (Exception e) {
			System.out.println("exception: " + e.getMessage());
			return null;
		}
		return url;
	}

	/**
	 * Register Protocol with HTTPS using the default SSL socket factory
	 * 
	 * @param schema
	 *            the URL Schema
	 * @param port
	 *            the port to construct schema with URL's port
	 * @return the registered Protocol instance
	 */
	private Protocol registerProtocol(String schema, int port) {
		// Create a new secure socket factory with SSL:
		ProtocolSocketFactory psf = new SSLProtocolSocketFactory();
		// Protocol.registerProtocol registers globally, so each HTTPS resource replaces the
		// "https" protocol for all commons HttpClient use in the process, with this URL's port as
		// default.
		Protocol authProtocol = new Protocol(schema, psf, port);
		Protocol.registerProtocol(schema,  authProtocol);
		return authProtocol;
	}

	/**
	 * 傳入http網址，傳回 WebdavResource 實例。
	 * 
	 * @param httpURL
	 * @return
	 */
	private WebdavResource getResource(String httpURL) {
		WebdavResource resource;
		try {
			// For HTTPS, '%' and '#' are first swapped for the private-use placeholders U+E000 and
			// U+E001 (not trimmed by HttpsURL, not found in real names), so
			// URLDecoder leaves existing escapes and '#' alone. '+' and ' ' are pre-escaped so
			// decoding turns them back into themselves. As a result the decode keeps every
			// character the caller wrote literally.
			if (httpURL.toLowerCase().startsWith("https")) {
				// 加解碼
				// Change '+' position to a '%2B', in order to participate a
				// valid sign in URI
                String temp_url = URLDecoder.decode(
						httpURL.toString().replace("%", "\uE000").replace("+", "%2B").replace(" ", "%20").replace("#", "\uE001")
						);

                HttpURL _httpsUrl = new HttpsURL(temp_url);

                _httpsUrl.setUserinfo(cred.getUserName(), cred.getPassword());
				// HttpsURL writes the placeholders as their UTF-8 escapes, U+E001 as %EE%80%81 and
				// U+E000 as %EE%80%80. These become %23 and %25, so a literal '#' or '%' in a name reaches
				// the server escaped. For example, "50%#1" is sent as "50%25%231".
				temp_url = _httpsUrl.toString().replace("+", "%2B").replace("%EE%80%81","%23").replace("%EE%80%80", "%25");
				
				// Removing host_alternative leaves only the path part for setRawPath, which keeps
				// the host and credentials already set on _httpsUrl.
				temp_url = temp_url.replace(CyvaToEnv.host_alternative, "");
				
				Log.i("SettingsView", "temp_url: " + temp_url);
				
				char[] final_path = temp_url.toCharArray();
				_httpsUrl.setRawPath(final_path);

				Protocol authHttps = registerProtocol("https",
						_httpsUrl.getPort());
				resource = new HttpsWebdavResource(_httpsUrl, authHttps);
			} else {
				// Plain http URLs skip all escape handling and are handed to the library as given,
				// with the stored credentials.
				resource = new WebdavResource(httpURL, cred);
			}

		} catch (HttpException e) {
			Log.e("U-Sync", "HttpException: " + e.getMessage());
			resource = null;
		} catch (IOException e) {
			Log.e("U-Sync", "IOException: " + e.getMessage());
			resource = null;
		} catch (Exception excIOE) {
			Log.e("U-Sync", "Exception: " + excIOE.getMessage());
			resource = null;
		}

		return resource;
	}

	/**
	 * 關閉 WebdavResource 的遠端連線。
	 * 
	 * @param resource
	 * @return
	 */
	private boolean close(WebdavResource resource) {
		// Null counts as success. Only an IOException from close() gives false, and it is logged.
		if (resource != null) {
			try {
				resource.close(); // 關閉網路式硬碟
			} catch (java.io.IOException ioe) {
				Log.e("U-Sync", "無法關閉: " + ioe.getMessage());
				return false;
			}
		}
		return true;
	}

	/**
	 * Polls a TransferEvent in the background every 100 ms, up to 200 times (about 20 seconds). It
	 * stops early once the read size reaches the file size or the event's status is true. The
	 * progress is only logged, and the result is always null.
	 */
	class abc extends AsyncTask<TransferEvent, String, String> {

		@Override
		protected String doInBackground(TransferEvent... arg) {

			TransferEvent event = arg[0];

			int file_size = event.getFileSize();
			int download_size = event.getReadedSize();
			Log.d("debug_tag", "file_size = " + file_size);
			boolean status = false;

			// With file_size 0 or less, the loop never runs because download_size starts at or
			// above it.
			for (int t = 0; download_size < file_size && t < 200 && !status; t++) {
				download_size = event.getReadedSize();
				status = event.getStatus();
				try {
                    Log.d("debug_tag", "download_size = " + download_size);
					Thread.sleep(100);
				} catch (Exception e) {
                    Log.w("debug_tag", "sleep failed, " + e.getMessage());
                }
			}

			if (status) {
				download_size = file_size;
                    Log.d("debug_tag", "download_size = " + download_size);
			}

			return null;
		}

	}
	
    /**
     * Uses http client to authenticate and create an instance of
     * {@link HttpClient} used by the mkdir and list methods
     * */
	public static HttpClient getNewHttpClient() {
		HttpClient client;
        try {
			// First, try HTTPS
			// cont to Https
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http",
                    PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https",
                    sf, 443));

			HttpConnectionManager ccm = (HttpConnectionManager) new ThreadSafeClientConnManager(
                    params, registry);

			HttpClientParams hcparams = new HttpClientParams((org.apache.commons.httpclient.params.HttpParams) params);

            client = new HttpClient(hcparams, ccm);

        } catch (Exception e) {
            // Ok, try HTTP
        	client = new HttpClient();
        }
        return client;
    }


	/**
	 * Process the HttpMethod response and create a {@link WebDAVResponse}
	 * Object.
	 * 
	 * @param httpMethod
	 *            request that was executed or recently finished executing
	 * @return an instance of {@link WebDAVResponse} Object
	 */
	private WebDAVResponse processResponse(HttpMethod httpMethod,
			boolean getResponseAsString) {
		// "-1" stands for a method that has no positive status, for example one that was never
		// executed.
		String responseCode = "-1";
		if (httpMethod.getStatusCode() > 0) {
			responseCode = String.valueOf(httpMethod.getStatusCode());
		}
		String statusText = httpMethod.getStatusText();
		String responseString = "";
		// The body is read only on request, and a null body or a read error leaves the empty
		// string.
		if (getResponseAsString) {
			try {
				responseString = httpMethod.getResponseBodyAsString();
				if (responseString == null) {
					responseString = "";
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		WebDAVResponse response = new WebDAVResponse(responseCode, statusText,
				responseString);
		return response;
	}

	/**
	 * Encode the given url to standard URI format.
	 * 
	 * @param str
	 *            a string that needs to be converted to URI format
	 * @return uri format of the given string
	 */
	public static String encodeURIComponent(String str) {
		String encodedURIStr;
		try {
			// URLEncoder's form encoding is adjusted: ( ) ' ! ~ are restored and "+" becomes
			// "%20". For example, "a b(1)!" encodes to "a+b%281%29%21" and ends as "a%20b(1)!". A
			// literal "+" in the input is already "%2B", so the "+" rule does not touch it.
			encodedURIStr = URLEncoder.encode(str, "UTF-8");
			encodedURIStr = encodedURIStr.replaceAll("\\%28", "(");
			encodedURIStr = encodedURIStr.replaceAll("\\%29", ")");
			encodedURIStr = encodedURIStr.replaceAll("\\+", "%20");
			encodedURIStr = encodedURIStr.replaceAll("\\%27", "'");
			encodedURIStr = encodedURIStr.replaceAll("\\%21", "!");
			encodedURIStr = encodedURIStr.replaceAll("\\%7E", "~");
		} catch (UnsupportedEncodingException ex) {
			// If UTF-8 were unavailable, the input would be returned unencoded.
			encodedURIStr = str;
		}
		return encodedURIStr;
	}

}
