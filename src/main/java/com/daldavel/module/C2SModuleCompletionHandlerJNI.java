package com.daldavel.module;

public class C2SModuleCompletionHandlerJNI implements C2SModuleCompletionHandler {
	private long handler = 0;
	
	public C2SModuleCompletionHandlerJNI(long handler) {
		this.handler = handler;
	}
	
	@Override
	public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
		String json = null;
		try {
			json = C2SModule.gson.toJson(arg);
		} catch (Exception e) {}
		
		int code = 0;
		String err_msg = null;
		if (error != null) {
			code = error.getCode().getValue();
			err_msg = error.getMessage();
		}
		// json stays null if serialization throws. With no error, code is 0 and err_msg is null,
		// matching the value of Code.Success.
		JNIComplete(handler, json, code, err_msg);
	}

	private native void JNIComplete(long fp, String json, int code, String err_msg);
}
