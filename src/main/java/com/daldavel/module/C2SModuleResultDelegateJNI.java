/*
 * Turns a module result into a JSON string, an error code and a message, and passes them to native
 * code with the stored pointer and the API ordinal.
 */
package com.daldavel.module;

public class C2SModuleResultDelegateJNI implements C2SModuleResultDelegate {
	private long pointer;
	
	/**
	 * A serialization failure leaves jsonArg null, and no error gives code 0 and a null message.
	 */
	public void C2SModuleResult(C2SModuleApi api, final C2SModuleArgument arg, final C2SModuleError error) {
		String jsonArg = null;
		int code = 0;
		String message = null;
		
		try {
			jsonArg = C2SModule.gson.toJson(arg);
		} catch(Exception e) {
		}
		
		if (error != null) {
			code = error.getCode().getValue();
			message = error.getMessage();
		}
		
		JNIResultDelegate(pointer, api.ordinal(), jsonArg, code, message);
	}

	public C2SModuleResultDelegateJNI(long pointer) {
		this.pointer = pointer;
	}

	private native static void JNIResultDelegate(long pointer, int api, String jsonArg, int code, String message);
}
