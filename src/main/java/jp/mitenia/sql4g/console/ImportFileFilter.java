/*
 * Lets multipart requests through as a wrapper that has already parsed every part and answers
 * parameter lookups from the parsed form fields; other requests pass through unchanged. init reads
 * a JSON Params value from the init parameter and builds an UploadFileItemFactory.
 * commons-fileupload calls that factory once per part, creating items of the configured class by
 * reflection. The wrapper constructor keeps form-field values in its own map and attaches the
 * deserialized SplitImportParams to each file part. It then stores the list of file parts in the
 * session under RA_IMPORT_FILEITEM, where later code can pick them up.
 */
package jp.mitenia.sql4g.console;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import jp.mitenia.file.server.UploadFilter;
import jp.mitenia.soja.LSJson;
import jp.mitenia.sql4g.console.client.SplitImportParams;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class ImportFileFilter implements Filter {

	/**
	 * session属性に設定するアップロードされたFileItemのListのキーを表す定数
	 */
	public static final String RA_IMPORT_FILEITEM = ImportFileFilter.class.getName() + ".importFileItem";

	/** {@link FileItem}を生成するFactory */
	private UploadFileItemFactory fileItemFactory;

	/**
	 * 本Filterのパラメータを表すクラス.<br>
	 */
	public static class Params implements Serializable {

		/**
		 * 生成するFileItemのクラス名
		 */
		public String fileItemClassName = ImportFileItem.class.getName();

		/**
		 * アップロードファイルのエンコーディング
		 */
		public String headerEncoding = "UTF-8";

		/**
		 * アップロードファイルのサイズの上限を指定.<br>
		 */
		public Long sizeMax = new Long( 1024 * 1024 * 16);

		/**
		 * 1ファイルのサイズの上限を指定.<br>
		 */
		public Long fileSizeMax = new Long( 1024 * 1024 * 16);

		/**
		 * 拡張子
		 */
		public String extension = null;
	}

	@Override
	public void destroy() {
	}

	/**
	 * 本クラスのフィルタリング処理を行う。<br>
	 * multipart/form-dataリクエストであるかをまず判定し、そうであれば、
	 * 初期化時にセットされた{@link UploadFileItemFactory}を用いる{@link UploadRequestWrapper}を生成して、
	 * さらにフィルタ処理（一連の処理の残り）を行う。
	 * @param request http要求
	 * @param response http応答
	 * @param fc 次のフィルタ
	 * @exception IOException 入出力例外
	 * @exception ServletException サーブレット例外
	 */
	@Override
	public void doFilter(
		ServletRequest request,
		ServletResponse response,
		FilterChain fc)
			throws IOException, ServletException {
		// The cast assumes an HTTP request; any other ServletRequest fails here with
		// ClassCastException.
		HttpServletRequest httpRequest = ( HttpServletRequest) request;
		ServletRequest usedRequest = request;
		if ( ServletFileUpload.isMultipartContent( httpRequest)) {
			// Factoryが初期化されていない場合
			if ( fileItemFactory == null) {
				new ServletException( "FileItemFactoryName not specified in the initialization parameter.");
			}
			// The wrapper parses the whole body in its constructor, so everything later in the
			// chain sees the parsed parameters and the session list is already set.
			usedRequest = new UploadRequestWrapper( httpRequest, fileItemFactory);
		}
		// Passes the wrapper for multipart requests and the original request otherwise.
		fc.doFilter( usedRequest, response);
	}

	/**
	 * 本フィルタの初期化<br>
	 * 初期化パラメータからJSON形式の{@link Params}を読み込み、{@link UploadFileItemFactory}を生成する。<br>
	 * @param config フィルタ設定
	 * @exception ServletException サーブレット例外
	 */
	@Override
	public void init( FilterConfig config) throws ServletException {

		try {
			// The parameter name is the binary name of the nested class,
			// "jp.mitenia.sql4g.console.ImportFileFilter$Params", so web.xml must use that exact
			// string.
			String paramJsonString = config.getInitParameter( Params.class.getName());
			if ( paramJsonString == null) {
				throw new ServletException( Params.class.getName() + " is not found in web.xml.");
			}
			// The cast requires the JSON to deserialize into a Params instance; anything else
			// fails with ClassCastException.
			Params params = ( Params) LSJson.deserialize( paramJsonString);
			fileItemFactory = new UploadFileItemFactory( params);
		} catch ( Exception ex) {
			// Every failure, including the ServletException for a missing parameter, is caught and
			// rethrown wrapped in a new ServletException.
			throw new ServletException( ex);
		}

	}

	/**
	 * multipart/form-data (アップロードファイル) リクエストのHttpServletRequestを真似て、
	 * getParameter等を提供するWrapperクラス.<br>
	 * FileItemで得られたパラメータ情報を保持する。<br>
	 * また、「即時レスポンス」を行わないことを示すrequest属性をセットし、
	 * アップロードされたファイルのListをsession属性に格納する。<br>
	 */
	public static class UploadRequestWrapper extends HttpServletRequestWrapper {
		/**
		 * Holds each parameter name with all of its values in arrival order; getParameter,
		 * getParameterValues and getParameterNames read only this map.
		 */
		private Map<String, String[]> paramMap = new HashMap<String, String[]>();

		public UploadRequestWrapper( HttpServletRequest request, UploadFileItemFactory fileItemFactory)
				throws ServletException {

			super( request);

			// Creates the session if absent; holding its monitor makes wrappers that lock the same
			// session object run one after another.
			HttpSession session = request.getSession( true) ;
			synchronized ( session) {
				// Parameters already visible on the original request, such as those from the query
				// string, are copied first, so multipart fields of the same name are appended
				// after them.
				if ( getRequest().getParameterMap().size() > 0) {
					for ( Object key : getRequest().getParameterMap().keySet()) {
						paramMap.put(( String) key, ( String[]) getRequest().getParameterMap().get( key));
					}
				}

				// sizeMax limits the whole request and fileSizeMax each single part, both
				// 16,777,216 bytes by default; exceeding either makes parseRequest throw, which
				// surfaces as ServletException.
				ServletFileUpload fileUpload = new ServletFileUpload( fileItemFactory);
				fileUpload.setSizeMax( fileItemFactory.getSizeMax());
				fileUpload.setFileSizeMax( fileItemFactory.getFileSizeMax());
				fileUpload.setHeaderEncoding( fileItemFactory.getHeaderEncoding());

				try {
					String fieldName = null;
					String formFieldValue = null;

					// The list holds whatever the factory created; with a fileItemClassName other
					// than ImportFileItem the loop's cast fails and is rethrown as
					// ServletException.
					List<ImportFileItem> items = fileUpload.parseRequest( request);
					List<ImportFileItem> uploadFileItems = new ArrayList<ImportFileItem>();

					for ( ImportFileItem fileItem : items) {
						fieldName = fileItem.getFieldName();
						if ( fileItem.isFormField()) {
							// 通常のパラメータはmapにセット
							formFieldValue = new String( fileItem.get(), fileItemFactory.getHeaderEncoding());
							if ( this.paramMap.containsKey( fieldName)
									&& this.paramMap.get( fieldName) != null) {
								// Grows the array by one to append; e.g. existing {"a"} plus "b"
								// becomes {"a", "b"}.
								String[] temp = new String[this.paramMap.get(fieldName).length + 1];
								int i = 0;
								for ( String s : this.paramMap.get( fieldName)) {
									temp[i++] = s;
								}
								temp[i] = formFieldValue;
								this.paramMap.put( fieldName, temp);
							} else {
								this.paramMap.put( fieldName, new String[] { formFieldValue });
							}
						} else {
							// アップロードファイルにはJSONで渡されたパラメータをセットしてListに追加
							String uploadParamStr = getParameter( "ls_actionPage_APPLICATION_PARAMS");
							SplitImportParams uploadParam = null;
							if (uploadParamStr != null) {
								// The JSON must deserialize into a SplitImportParams instance or
								// the cast fails and parsing aborts.
								uploadParam = ( SplitImportParams) LSJson.deserialize( uploadParamStr);
							}
							if ( uploadParam != null) {
								fileItem.setParams( uploadParam);
							}
							// File parts are collected whether or not parameters were attached.
							uploadFileItems.add( fileItem);
						}
					}
					// 「即時レスポンス」を行わないことを示すrequest属性を設定する。
					request.setAttribute( UploadFilter.RA_IMMEDIATELY_RETURN, new Boolean( false));

					// アップロードされたファイルをsession属性に格納する
					session.setAttribute( ImportFileFilter.RA_IMPORT_FILEITEM, uploadFileItems);
				} catch ( Exception ex) {
					// アップロードファイルの解析で問題が発生した場合
					throw new ServletException( ex);
				}
			}
		}

		@Override
		public Map<String, String[]> getParameterMap() {
			return null;
		}

		/**
		 * HttpRequest#getParameterと同じ。.<br>
		 * アップロードファイル以外のパラメータの取得をサポートする。
		 */
		@Override
		public String getParameter( String name) {
			// Returns the first value of the name, or null when the name is absent.
			return this.paramMap.containsKey( name) ? this.paramMap.get(name)[0] : null;
		}

		/**
		 * HttpRequest#getParameterValuesと同じ。.<br>
		 * アップロードファイル以外のパラメータの取得をサポートする。
		 */
		@Override
		public String[] getParameterValues( String name) {
			// Returns the stored array itself, or null when the name is absent.
			return this.paramMap.get(name);
		}

		/**
		 * HttpRequest#getParameterNamesと同じ。.<br>
		 * アップロードファイル以外のパラメータの取得をサポートする。
		 */
		@Override
		public Enumeration<String> getParameterNames() {
			// Enumerates a snapshot of the names taken at call time.
			return new Vector<String>( this.paramMap.keySet()).elements();
		}

	}

	/**
	 * multipart/form-data (アップロードファイル) リクエストの解析に用いるネストクラス.<br>
	 * {@link org.apache.commons.fileupload}のFileItemFactoryインターフェースを実装する。<br>
	 * createItemメソッドにより、パラメータで指定されたFileItemクラスを返す。<br>
	 */
	public static class UploadFileItemFactory implements FileItemFactory {

		private Params params;

		private Class<? extends FileItem> fileItemClass;

		/**
		 * 本クラスのインスタンス化.<br>
		 * @param params 本Filterのパラメータ
		 */
		public UploadFileItemFactory( Params params) throws ClassNotFoundException {
			this.params = params;
			// The cast is unchecked, so a loaded class that is not a FileItem is not rejected
			// here; an unknown name throws ClassNotFoundException, which init wraps.
			this.fileItemClass = ( Class<? extends FileItem>) Class.forName( params.fileItemClassName);
		}

		/**
		 * {@link FileItemFactory}のメソッド実装.<br>
		 * Httpリクエストからパラメータ情報が得られた時点で呼ばれる。<br>
		 * @param fieldName フィールド名
		 * @param contentType コンテントタイプ
		 * @param isFormField フォームフィールドであるか否か
		 * @param fileName ファイル名
		 * @return 生成したFileItem
		 */
		public FileItem createItem( String fieldName, String contentType, boolean isFormField, String fileName) {
			try {
				// getConstructor finds only a public constructor taking (String, String, boolean,
				// String) in that order; the configured class must declare one.
				Constructor<? extends FileItem> cons = fileItemClass.getConstructor(
						new Class[] { String.class, String.class, boolean.class, String.class } );
				return cons.newInstance( new Object[] { fieldName, contentType, isFormField, fileName});
			} catch ( Exception ex) {
				// Reflection failures become unchecked so they fit the FileItemFactory signature;
				// they propagate out of parseRequest and the wrapper rethrows them as
				// ServletException.
				throw new RuntimeException( ex);
			}
		}

		String getHeaderEncoding() {
			return params.headerEncoding;
		}
		long getSizeMax() {
			// Auto-unboxing throws NullPointerException if the configured limit is null.
			return params.sizeMax;
		}
		long getFileSizeMax() {
			return params.fileSizeMax;
		}
	}

}
