/*
 * Provides the shared base for social-media modules: subclasses implement the abstract login,
 * friend and messaging calls and report each outcome through resultPostSocialMedia. That method
 * sends a result either to native code, queued on the SurfaceViewWrapper's event queue when a
 * nonzero callback reference is set, or to the Java SocialMediaCallback, so setCallbackParams must
 * run before any result is posted. The nested PropertyUtil keeps a singleton key/value store
 * backed by a properties file named after the log tag. URL helpers fetch images or raw bytes, and
 * resultPostImageFromUrl re-encodes a downloaded image as JPEG, PNG or raw 32-bit pixels for the
 * same two delivery paths.
 */
package com.daldavel.module.socialmedia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.text.TextUtils;

import com.daldavel.module.view.SurfaceViewWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Enumeration;
import java.util.Properties;

/**
 * socialmedia 소스의 기본 형태로 상속받아서 소스 구현
 * <p>
 * protected abstract 인 함수를 구현하면 된다.
 * 
 */
public abstract class DefaultMedia {
	/**
	 * Static and overwritten by every constructor, so the tag of the most recently built instance
	 * prefixes all logging and also names the property file if PropertyUtil is first created
	 * afterwards.
	 */
	protected static String LOG_TAG = "SocialMedia";
	protected String SDKVersion = "";
	protected Activity activity = null;
	public static String postMsg = null;

	protected SocialMediaCallback socialMediaCallback;
	protected SurfaceViewWrapper surfaceViewWrapper;
	/**
	 * Zero means results go to the Java callback; any other value sends them to native code
	 * through the surface's event queue.
	 */
	protected int callbackRef = 0;

	protected PropertyUtil propertyUtil = null;

	/**
	 * Setting the static LOG_TAG here affects every other instance and LogI, not just this one.
	 */
	public DefaultMedia(Activity activity, String tag) {
		this.activity = activity;
		LOG_TAG = tag;
	}

	/**
	 * Supplies both delivery targets at once; the reference chosen here decides which path later
	 * results take.
	 */
	protected void setCallbackParams(SocialMediaCallback smCallback, SurfaceViewWrapper svWrapper,
	                                 int ref) {

		socialMediaCallback = smCallback;
		surfaceViewWrapper = svWrapper;
		callbackRef = ref;
	}

	protected abstract boolean initialize(String appId, String secretKey, String appName);

	protected abstract void uninitialize();

	protected abstract void guestLogin();

	protected abstract void oldUser();

	protected abstract void login();

	protected abstract void logout();

	protected abstract void unregister();

	protected abstract void localUser();

	protected abstract void friends();

	protected abstract String getAccessToken();

	protected abstract void sendMessage(String receiverId, String text, String title);

	protected abstract void sendLinkMessage(String receiverId, String text, Bitmap attachBitmap,
	                                        byte[] attachData, int width, int height, int type, String linkUrl, String linkTitle);

	/**
	 * Default does nothing, so a subclass that does not override it never posts a POSTSTORY
	 * result.
	 */
	protected void postStory(Bitmap bitmapPostImg, byte[] bytePostImg, int width, int height,
	                         String text) {}

	@Deprecated
	protected void sendPaymentInfo(String receiverId, float amount, String currency) {}

	@Deprecated
	protected void checkBanner() {}

	@Deprecated
	protected boolean clickBanner(String params) {
		return false;
	}

	@Deprecated
	protected boolean canGiveItem() {
		return false;
	}

	protected void onActivityResumed() {}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {}

	protected void destroy() {}

	/**
	 * Native code receives ordinal(), so reordering or inserting constants changes the integers it
	 * sees for every type after the change.
	 */
	public enum SocialMediaListnerType {
		LOGIN, LOGOUT, UNREGISTER, LOCALUSER, FRIENDS, SENDMESSAGE, GUESTLOGIN, OLDUSER, POSTSTORY, SENDPAYMENTINFO, CHECKBANNER, SENDLINKMESSAGE, ONRESUME, ONACTIVITYRESULT,
	}

	/**
	 * Logs the result, then forwards it: native delivery gets every type, while the Java switch
	 * has no case for GUESTLOGIN, OLDUSER, ONRESUME or ONACTIVITYRESULT, so those are dropped when
	 * the Java path is taken.
	 */
	protected void resultPostSocialMedia(SocialMediaListnerType resultType, int type,
	                                     final String message, final Object json, final Object objectCallback,
	                                     final Object objectData) {
		LogI("resultPostSocialMedia : " + resultType + ", status : " + type + ", message : "
				+ message);
		LogI("json : " + (json != null ? json.toString() : null));

		final SocialMediaListnerType listnerType = resultType;
		final int status = type;

		// Both a nonzero reference and a wrapper are required; if either is missing the result
		// falls through to the Java callback.
		if (callbackRef != 0 && surfaceViewWrapper != null) {
			// The JNI call is deferred onto the wrapper's queue rather than made on the calling
			// thread; a null message becomes an empty string and the json object is passed as its
			// toString text.
			surfaceViewWrapper.queueEvent(new Runnable() {

				@Override
				public void run() {
					SocialMedia.jniResultPostSocialMedia(callbackRef, listnerType.ordinal(), status,
							message != null ? message : "", (json != null ? json.toString() : null),
							objectCallback, objectData);
				}
			});

		} else {

			// Uses socialMediaCallback unconditionally, so it must have been supplied by
			// setCallbackParams; objectCallback is forwarded only for LOCALUSER and FRIENDS.
			switch (listnerType) {
			case LOGIN:
				socialMediaCallback.onLogin(status, message, json, objectData);
				break;
			case LOGOUT:
				socialMediaCallback.onLogout(status, message, json, objectData);
				break;
			case UNREGISTER:
				socialMediaCallback.onUnregister(status, message, json, objectData);
				break;
			case LOCALUSER:
				socialMediaCallback.onLocalUser(status, message, json, objectCallback, objectData);
				break;
			case FRIENDS:
				socialMediaCallback.onFriends(status, message, json, objectCallback, objectData);
				break;
			case SENDMESSAGE:
				socialMediaCallback.onSendMessage(status, message, json, objectData);
				break;
			case POSTSTORY:
				socialMediaCallback.onPostStory(status, message, json, objectData);
				break;
			case SENDPAYMENTINFO:
				socialMediaCallback.onSendPaymentInfo(status, message, json, objectData);
				break;
			case CHECKBANNER:
				socialMediaCallback.onCheckBanner(status, message, json, objectData);
				break;
			case SENDLINKMESSAGE:
				socialMediaCallback.onSendLinkMessage(status, message, json, objectData);
				break;
			}
		}
	}

	/**
	 * Keeps all state in static fields, so every caller shares one Properties table and one file;
	 * changes stay in memory until storeProperty writes them.
	 */
	public static class PropertyUtil {

		private static PropertyUtil m_propertyUtil = null;
		private static File m_profile = null;
		private static Properties m_pros = null;
		private static Context context = null;
		/**
		 * Computed once when the singleton is built, so later changes to LOG_TAG do not move the
		 * file.
		 */
		private final String PROPERTIY_FILE = "/" + DefaultMedia.LOG_TAG + ".properties";

		private PropertyUtil() {
			// Relies on getInstance having stored the context first; the file lives directly in
			// the app's files directory.
			m_profile = new File(context.getFilesDir().getPath() + PROPERTIY_FILE);
			DefaultMedia.LogI("m_profile Path : " + context.getFilesDir().getPath()
					+ PROPERTIY_FILE);
			m_pros = new Properties();

			try {
				// Creation errors are printed and swallowed, so the instance still exists and
				// later loads or stores fail quietly on their own.
				if (!m_profile.getParentFile().exists())
					m_profile.getParentFile().mkdir();
				if (!m_profile.exists())
					m_profile.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
				DefaultMedia.LogI("Property File Load Failed -> " + e.getMessage());
			}
		}

		/**
		 * Singleton instance 리턴
		 * 
		 * @return PropertyUtil instance
		 */
		public static synchronized PropertyUtil getInstance(Context _context) {
			// The context is replaced on every call, but only the first call's context decides the
			// file path.
			context = _context;
			if (m_propertyUtil == null) {
				m_propertyUtil = new PropertyUtil();
			}
			return m_propertyUtil;
		}

		/**
		 * property 파일에서 데이터 로드
		 */
		public synchronized void loadProperty() {
			// Properties.load adds file entries to the current table without clearing it, so keys
			// set in memory but absent from the file survive a load.
			FileInputStream m_fis = null;

			try {
				m_fis = new FileInputStream(m_profile);
				m_pros.load(m_fis);

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (m_fis != null) {
					try {
						m_fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * property 값 리턴
		 * 
		 * @param key
		 *            property key
		 * @return property value
		 */
		public String getProperty(String key) {
			return m_pros.getProperty(key);
		}

		/**
		 * property 에 값 셋팅
		 * 
		 * <br/>
		 * <b>메모리에만 저장되므로 파일에 저장하려면 {@link #storeProperty( String )} 을
		 * 호출</b>
		 */
		public synchronized void setProperty(String key, String value) {
			// Memory only; a crash before storeProperty loses the value.
			m_pros.setProperty(key, value);
		}

		/**
		 * property 에 설정된 키값들 모두 초기화
		 */
		public void clearProperty() {
			m_pros.clear();
		}

		/**
		 * property  key 리턴
		 * 
		 * @return enumerator of key
		 */
		public Enumeration<Object> keysProperty() {
			return m_pros.keys();
		}

		/**
		 * property 에 설정된 데이터를 파일로 저장
		 */
		public synchronized void storeProperty(String comment) {
			// Rewrites the whole file from the in-memory table, so keys cleared in memory
			// disappear from the file too; failures are printed and ignored.
			FileOutputStream m_fos = null;
			try {
				m_fos = new FileOutputStream(m_profile);
				m_pros.store(m_fos, comment);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (m_fos != null) {
					try {
						m_fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * property 파일 삭제
		 */
		public void deleteFile() {
			// Removes only the file; in-memory entries remain and the next storeProperty writes
			// them back.
			m_profile.delete();
		}
	}

	/**
	 * Returns null for an empty URL, for any exception while connecting or reading, and when the
	 * stream does not decode as an image; exceptions are not logged.
	 */
	protected static Bitmap getDataFromUrl(String strURL) {
		Bitmap data = null;

		if (!TextUtils.isEmpty(strURL)) {
			try {
				URL url = new URL(strURL);
				InputStream is = url.openConnection().getInputStream();
				try {
					data = BitmapFactory.decodeStream(is);
				} finally {
					is.close();
				}
			} catch (Exception e) {
			}
		}

		return data;
	}

	/**
	 * Reads the whole response into memory in 8096-byte chunks and returns null on an empty URL or
	 * any exception, including a URL whose connection is not an HttpURLConnection.
	 */
	protected byte[] getByteFromUrl(String urlpath) {
		LogI("getByteFromUrl");

		byte[] rtnByteData = null;

		if (TextUtils.isEmpty(urlpath)) {
			LogI("url is Empty");
		} else {

			InputStream is = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[8096];
			int readLen;
			HttpURLConnection connection = null;

			try {
				URL targeturl = new URL(urlpath);
				connection = (HttpURLConnection) targeturl.openConnection();
				is = connection.getInputStream();
				// read returns -1 at end of stream, which ends the loop.
				while ((readLen = is.read(buffer)) > 0) {
					baos.write(buffer, 0, readLen);
				}

				rtnByteData = baos.toByteArray();

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}

				if (baos != null) {
					try {
						baos.close();
					} catch (IOException e) {
					}
				}

				if (connection != null) {
					try {
						connection.disconnect();
					} catch (Exception e) {
					}
				}
			}
		}

		return rtnByteData;
	}

	/**
	 * Default is empty; subclasses that fetch profile images override it and report through
	 * resultPostImageFromUrl.
	 */
	protected void getUserImgFromUrl(final int imgFormat, final String fbId, final String urlPath,
	                                 final int _callbackRef, final ImageFromUrlListner listener, final int imgWidth,
	                                 final int imgHeight) {
	}

	/**
	 * Decodes the downloaded bytes, optionally scales them, encodes them by imgFormat and delivers
	 * them through the native queue when _callbackRef is nonzero, otherwise through the listener.
	 */
	protected void resultPostImageFromUrl(final int imgFormat, final String fbId, byte[] imgData,
	                                      final int _callbackRef, final ImageFromUrlListner listener,
	                                      final int imgWidth, final int imgHeight) {

		LogI("resultPostImageFromUrl");

		// decodeByteArray returns null on undecodable data, which is then reported as no data.
		Bitmap bitmap = imgData == null ? null : BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
		if (bitmap != null) {
			// Scales only when both sizes are positive; for example 128x0 keeps the decoded size.
			if (imgWidth > 0 && imgHeight > 0)
				bitmap = Bitmap.createScaledBitmap(bitmap, imgWidth, imgHeight, true);
			final Bitmap retBitmap = bitmap;

			byte[] imgByteData = null;
			int imgSize = 0;
			int imgWidthSize = 0;
			int imgHeightSize = 0;

			Bitmap convertBitmap = null;
			// Formats 1 to 4 are handled; any other value leaves imgByteData null and all sizes
			// zero, yet delivery still happens.
			switch (imgFormat) {
			case 1: // JPEG
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// At quality 100, imgSize is the compressed byte count, not width times height.
				retBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				imgByteData = baos.toByteArray();
				imgSize = baos.size();
				imgWidthSize = retBitmap.getWidth();
				imgHeightSize = retBitmap.getHeight();
				break;
			case 2: // PNG
				ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
				retBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos2);
				imgByteData = baos2.toByteArray();
				imgSize = baos2.size();
				imgWidthSize = retBitmap.getWidth();
				imgHeightSize = retBitmap.getHeight();
				break;
			case 4: // raw bitmap pixels
				/**
				 * <pre>
				 * ARGB  <=>                Andoid Bitmap Order
				 * RGBA  <=>                OpenGL ES Order
				 * </pre>
				 */
				convertBitmap = Bitmap.createBitmap(retBitmap.getWidth(), retBitmap.getHeight(),
						Bitmap.Config.ARGB_8888);

				// Redrawing into an ARGB_8888 bitmap makes every pixel four bytes whatever the
				// decoded config was.
				Canvas canvasARGB = new Canvas(convertBitmap);
				canvasARGB.drawBitmap(retBitmap, 0, 0, null);

				// For a 100x50 image the row holds 400 bytes, giving 400 * 50 = 20000 bytes;
				// copyPixelsToBuffer copies the bitmap's pixel memory unchanged.
				imgSize = convertBitmap.getRowBytes() * convertBitmap.getHeight();
				imgWidthSize = convertBitmap.getWidth();
				imgHeightSize = convertBitmap.getHeight();

				ByteBuffer byteBufferARGB = ByteBuffer.allocate(imgSize);
				convertBitmap.copyPixelsToBuffer(byteBufferARGB);
				imgByteData = byteBufferARGB.array();

				break;
			case 3: // RGBA
				/**
				 * <pre>
				 * ==========================================
				 * Source Order        Destination Order
				 * ==========================================
				 * |     ALPHA         |   RED              |
				 * ------------------------------------------
				 * |     RED           |   GREEN            |
				 * ------------------------------------------
				 * |     GREEN         |   BLUE             |
				 * ------------------------------------------
				 * |     BLUE          |   ALPHA            |
				 * ==========================================
				 * </pre>
				 */

				convertBitmap = Bitmap.createBitmap(retBitmap.getWidth(), retBitmap.getHeight(),
						Bitmap.Config.ARGB_8888);

				Canvas canvas = new Canvas(convertBitmap);
				canvas.drawBitmap(retBitmap, 0, 0, null);

				imgSize = convertBitmap.getRowBytes() * convertBitmap.getHeight();
				imgWidthSize = convertBitmap.getWidth();
				imgHeightSize = convertBitmap.getHeight();

				ByteBuffer byteBuffer = ByteBuffer.allocate(imgSize);
				// Big-endian makes each int's high byte come first in the array, so the rotated
				// value's R byte leads.
				byteBuffer.order(ByteOrder.BIG_ENDIAN);
				IntBuffer ib = byteBuffer.asIntBuffer();

				int[] pixels = new int[imgWidthSize * imgHeightSize];
				convertBitmap.getPixels(pixels, 0, imgWidthSize, 0, 0, imgWidthSize, imgHeightSize);

				for (int i = 0; i < pixels.length; i++) {
					int temp = pixels[i];
					// Rotating left by 8 bits moves alpha from the top byte to the bottom:
					// 0x80FF0000 (half-transparent red) becomes 0xFF000080, stored as bytes FF 00
					// 00 80.
					pixels[i] = (temp << 8) | (temp >>> 24); // ARGB to RGBA
					ib.put(pixels[i]);
				}

				imgByteData = byteBuffer.array();
				break;
			}

			// Reached only when imgFormat matched no case.
			if (imgByteData == null) {
				LogI("imgByteData is null");
			}

			LogI("imgSize : " + imgSize);
			LogI("imgWidth : " + imgWidthSize);
			LogI("imgHeight : " + imgHeightSize);

			final byte[] retImgByteData = imgByteData;
			final int retImgSize = imgSize;
			final int retImgWidth = imgWidthSize;
			final int retImgHeight = imgHeightSize;

			// Uses the passed _callbackRef, not the field, so image results can route differently
			// from other results; the listener receives the scaled Bitmap, not the encoded bytes.
			if (_callbackRef != 0 && surfaceViewWrapper != null) {
				surfaceViewWrapper.queueEvent(new Runnable() {
					@Override
					public void run() {
						SocialMedia.jniResultPostImageFromUrl(fbId, _callbackRef, retImgByteData,
								retImgSize, retImgWidth, retImgHeight);
					}
				});
			} else if (listener != null) {
				LogI("call listner");
				listener.onImageFromUrl(fbId, retBitmap);
			}
		} else {
			LogI("imgData is null");
			// With no image data, or data that does not decode, the native side gets null and zero
			// sizes, and the listener gets a null bitmap.
			if (_callbackRef != 0 && surfaceViewWrapper != null) {
				surfaceViewWrapper.queueEvent(new Runnable() {
					@Override
					public void run() {
						SocialMedia.jniResultPostImageFromUrl(fbId, _callbackRef, null, 0, 0, 0);
					}
				});
			} else if (listener != null) {
				listener.onImageFromUrl(fbId, null);
			}
		}
	}

	/**
	 * Every message goes out at verbose level through SocialMedia.logger, prefixed with the
	 * current static tag.
	 */
	protected static void LogI(String msg) {
		StringBuffer logDataBuffer = new StringBuffer();
		logDataBuffer.append(LOG_TAG).append(" : ").append(msg);
		SocialMedia.logger.v(logDataBuffer.toString());
	}
}
