// Stand-in for the org.cny.awf HTTP framework, which no registry serves: the JSON reply envelope and its callbacks.
package org.cny.awf.net.http.cres;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.cny.awf.net.http.CBase;
import org.cny.awf.net.http.HCallback;
import org.cny.awf.net.http.HResp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/** A reply {"code":0,"msg":"","dmsg":"","data":...}; code 0 is OK. */
public class CRes<T> {
	private static final Logger L_ = LoggerFactory.getLogger(CRes.class);

	public int code;
	public String msg;
	public String dmsg;
	public T data;

	public T getData() {
		return data;
	}

	@Override
	public String toString() {
		return "CRes[code=" + code + ", msg=" + msg + ", dmsg=" + dmsg + ", data=" + data + "]";
	}

	/** Base of beans that give Gson the full CRes type. */
	public static abstract class BaseRes<T> {

		public BaseRes() {
		}

		@SuppressWarnings("unchecked")
		public TypeToken<CRes<T>> createToken() {
			return (TypeToken<CRes<T>>) TypeToken.getParameterized(CRes.class, getClass());
		}

		@SuppressWarnings("unchecked")
		public TypeToken<CRes<List<T>>> createTokenL() {
			return (TypeToken<CRes<List<T>>>) TypeToken.getParameterized(CRes.class,
					TypeToken.getParameterized(List.class, getClass()).getType());
		}
	}

	/** The Gson type of CRes<cls>, or of CRes<List<cls>> when list. */
	static Type type_(Class<?> cls, boolean list) {
		if (BaseRes.class.isAssignableFrom(cls)) {
			try {
				BaseRes<?> b = (BaseRes<?>) cls.newInstance();
				TypeToken<?> t = list ? b.createTokenL() : b.createToken();
				if (t != null) {
					return t.getType();
				}
			} catch (Exception e) {
				L_.debug("no token from " + cls, e);
			}
		}
		Type d = list ? TypeToken.getParameterized(List.class, cls).getType() : cls;
		return TypeToken.getParameterized(CRes.class, d).getType();
	}

	static <T> CRes<T> parse_(String body, Type type) {
		return new Gson().fromJson(body, type);
	}

	/** Gets the reply parsed into CRes<T>; a reply with code != 0 still goes to onSuccess. */
	public static abstract class HResCallback<T> extends HCallback.HCacheCallback {
		private final Type type_;

		public HResCallback(Class<T> cls) {
			this(type_(cls, false));
		}

		protected HResCallback(Type cresType) {
			this.type_ = cresType;
		}

		public abstract void onSuccess(CBase c, HResp res, CRes<T> data) throws Exception;

		public abstract void onError(CBase c, CRes<T> cache, Throwable err) throws Exception;

		@Override
		public void onSuccess(CBase c, HResp res, String data) throws Exception {
			CRes<T> d = parse_(data, type_);
			onSuccess(c, res, d);
		}

		@Override
		public void onError(CBase c, String cache, Throwable err) throws Exception {
			CRes<T> d = null;
			if (cache != null) {
				try {
					d = parse_(cache, type_);
				} catch (Exception e) {
					L_.debug("cache not readable", e);
				}
			}
			onError(c, d, err);
		}
	}

	public static abstract class HResCallbackL<T> extends HResCallback<List<T>> {
		public HResCallbackL(Class<T> cls) {
			super(type_(cls, true));
		}
	}

	public static abstract class HResMapCallback extends HResCallback<Map<String, Object>> {
		public HResMapCallback() {
			super(new TypeToken<CRes<Map<String, Object>>>() {
			}.getType());
		}
	}

	public static abstract class HResStrCallback extends HResCallback<String> {
		public HResStrCallback() {
			super(new TypeToken<CRes<String>>() {
			}.getType());
		}
	}
}
