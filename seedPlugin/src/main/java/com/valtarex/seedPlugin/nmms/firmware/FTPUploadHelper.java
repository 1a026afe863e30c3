/*
 * Uploads a firmware image to a unit's web interface over HTTP, then polls the unit's firmware
 * version over SNMP to decide the outcome. The constructor takes the host, OBWI credentials and
 * unit from a Unit built from the controller map, and the image path from the file map. The public
 * doFUpgrade reads the current version, copies the image to a temporary file and posts it as
 * multipart data with basic credentials. It then waits for the version to change or to stay the
 * same. Results are names of UPGRADE_STATUS constants, or "" when no file name was given.
 */
package com.valtarex.seedPlugin.nmms.firmware;

import com.valtarex.genericPduPlugin.network.PluginSnmpConnection;
import com.valtarex.genericPduPlugin.nmms.model.Unit;
import com.valtarex.genericPduPlugin.services.NmmOperationException;
import com.valtarex.lib.debug.Trace;
import com.valtarex.protocols.snmp.MibMap;
import com.valtarex.seedPlugin.nmms.discover.PduDiscoverMibVariables;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class FTPUploadHelper {

	/**
	 * These leave the class as name() strings such as "COMPLETE", never as enum values.
	 */
	public static enum UPGRADE_STATUS { CORRUPT, TIMEOUT, COMPLETE, UNAUTHORIZED };
	
	/**
	 * The MIB name is fetched once per helper, and getFirmwareVersion requests and reads back only
	 * this key.
	 */
	private String MIB_SYSVERION = PduDiscoverMibVariables.getSysVersion();

	private String hostName;
	private Integer port;
	private String userId;
	private String password;
	private String firmwareFileName;
	private Unit unit;

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFirmwareFileName() {
		return firmwareFileName;
	}

	public void setFirmwareFileName(String firmwareFileName) {
		this.firmwareFileName = firmwareFileName;
	}

	public Unit getUnit() {
		return unit;
	}

	public void setUnit(Unit unit) {
		this.unit = unit;
	}

	/**
	 * A missing "AvctFileName" leaves firmwareFileName null, so doFUpgrade() returns "" without
	 * contacting the unit. A controller map no Unit can be built from, such as null in PduJobsIT,
	 * ends construction with NmmOperationException.
	 */
	public FTPUploadHelper(Map controllerMap, Map fileMap) throws NmmOperationException, UnknownHostException {
		String fileName = (String) fileMap.get("AvctFileName");
		Unit cUnit = null;
		try {
			try {
				cUnit = new Unit(controllerMap);
			} catch (NmmOperationException e1) {
				e1.printStackTrace();
				throw e1;
			}
			this.hostName = cUnit.getIpAddress();
		} catch (UnknownHostException e) {
			// Without an address there is nothing to upload to.
			throw e;
		}
		// The same fixed port goes into both the upload URL and the AuthScope, so the credentials
		// always match the request.
		this.port = 80;
		this.userId = cUnit.getOBWIUserName();
		this.password = cUnit.getOBWIPassword();
		this.firmwareFileName = fileName;
		this.unit = cUnit;
	}

	/**
	 * Any exception from the upload, such as an unreadable image path, is reported as CORRUPT
	 * instead of being thrown.
	 */
	public String doFUpgrade() {
		if (null != this.firmwareFileName) {
			try {
				return doFUpgrade(this.firmwareFileName);
			} catch(Exception e) {
				return UPGRADE_STATUS.CORRUPT.name();
			}
		}else {
			return "";
		}

	}


	@SuppressWarnings("deprecation")
	private String doFUpgrade(String firmwareFileName)
		throws FileNotFoundException, IOException, UnsupportedEncodingException, ClientProtocolException {

		// Read before uploading so the loop below has a version to compare against. If this is
		// null, any non-null later reading counts as a change.
		String beforerUpFVersion = getFirmwareVersion();
		DefaultHttpClient httpclient = new DefaultHttpClient();
		httpclient.getCredentialsProvider().setCredentials(new AuthScope(hostName, port), 
			new UsernamePasswordCredentials(userId, password));

		String urlString = "http://" + hostName + ":" + port + "/protected/firmware/httpFirmwareUpload";

		HttpPost httpPost = new HttpPost(urlString);
		// The image is copied into this fixed file under jetty.home before upload, and the finally
		// block deletes it on every exit, including the early returns.
		File file = new File(System.getProperty("jetty.home") + "/data/files/" + "FirmwareUpgradeTemp.bin");

		HttpResponse response = null;
		try {

			try (OutputStream firmwareFileOutputStream = new FileOutputStream(file);
					InputStream firmwareFileInputStream = new FileInputStream(firmwareFileName)) {
				IOUtils.copy(firmwareFileInputStream, firmwareFileOutputStream);
			}

			//  Define the file content
			FileBody fileBody = new FileBody(file, "application/octet-stream");
			// Begin assembling the entity
			MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

			// Add the file attachment
			multipartEntity.addPart("Firmware File Upload", fileBody);
			// Add parameters
			multipartEntity.addPart("name", new StringBody("Firmware File Upload"));
			httpPost.setEntity(multipartEntity);

			//Add header information
			httpPost.addHeader("Pragma", "no-cache");
			httpPost.addHeader("Proxy-Connection", "Keep-Alive");

			// Execute the POST to the server
			response = httpclient.execute(httpPost);

			// 401 is tested before the general 4xx/5xx check, so rejected credentials are told
			// apart from a refused image.
			if (response.getStatusLine().getStatusCode() == 401) {
				return UPGRADE_STATUS.UNAUTHORIZED.name();
			}
			// Any other error status, such as 500 Internal Server Error, means the upload was refused.
			if (response.getStatusLine().getStatusCode() >= 400) {
				return UPGRADE_STATUS.CORRUPT.name();
			}

			try{

				// The first version check comes after 60 + 10 seconds, so a successful upload
				// takes at least 70 seconds to return.
				Thread.sleep(60* 1000);

				// One counter serves both branches below, so unchanged-version rounds and
				// no-answer rounds add up together.
				int attempTime = 0;
				while(true){

					Thread.sleep(10 * 1000);
					String afterUpFVersion = getFirmwareVersion();

					// Each unchanged-version round costs 10 + 50 = 60 seconds. The fifth such
					// round (attempt 5 > 4) returns COMPLETE after 300 seconds of polling.
					if (null != beforerUpFVersion && null != afterUpFVersion && beforerUpFVersion.equals(afterUpFVersion)) {
						Thread.sleep(50 * 1000);
						if (++attempTime > 4){ //want total 5 min.
							return UPGRADE_STATUS.COMPLETE.name();
						}
					} else if (null == afterUpFVersion) {
						// A no-answer round costs 10 seconds, so the 25th one returns TIMEOUT
						// after about 250 seconds.
						if (++attempTime > 24){ //want total 4 min.
							return UPGRADE_STATUS.TIMEOUT.name();
						}
					} else {
						// A changed version, or a first reading where none existed before, ends
						// the loop and falls through to COMPLETE.
						break;
					}
				}

			}catch(InterruptedException e){
				// The wait was cut short, so the upgrade was never seen to finish.
				Thread.currentThread().interrupt();
				return UPGRADE_STATUS.TIMEOUT.name();
			}

		}finally{

			// When finished, be sure to close the connection
			httpclient.getConnectionManager().shutdown();

			// Delete the temporary file
			file.delete();

		}

		return UPGRADE_STATUS.COMPLETE.name();

	}

	/**
	 * Opens a new SNMP session on each call. It returns null when unit is null or when any step
	 * throws, and the upgrade loop treats null as a unit that does not answer.
	 */
	private String getFirmwareVersion() {
		String version = null;
		HashSet<String> hs = new HashSet<String>();
		hs.add(MIB_SYSVERION);

		PluginSnmpConnection session = new PluginSnmpConnection();

		try {
			if ( null != unit) {
				session.openConnection(unit);
				MibMap mibMap = session.get(hs);

				version = (String) mibMap.get(MIB_SYSVERION);
			}

		} catch(Exception e) {
			Trace.logInfo("FTPUploadHelper:getFirmwareVersion", "get firmare version failed.");

			return null;
		} finally {
			session.closeConnection();
		}

		return version;

	}

}
