package com.daldavel.module;

public class C2SModuleError {
	/**
	 * getValue is what the JNI completion handler passes to native code, so changing a number
	 * changes what native code receives.
	 */
	public enum Code {
        Success(0),
        Fail(-1),
        InvalidArg(-2),
        FailOperation(-3),
        CancelOperation(-4),
        FailInitialization(-5),
        NotSupported(-6),
        
        OperationPending(-29),

        // LoginCenter
        NeedLogin(-200),
        NeedGeustLogin(-202),
        
        // Module
        InvalidJsonFormat(-4000),
        FailConvertToJsonFormat(-4001),

        // User
        Broken(-8001),
        MemoryExceed(-8002),

        // Unknown
        Unknown(-1444445);
		
		private int value;

        public int getValue() {
            return value;
        }

        private Code(int code) {
            this.value = code;
        }
    }

	private String _message = null;
    private Code _code = Code.Success;
    
    /**
     * The default is Success with an empty message, whereas the field initializer alone would
     * leave the message null.
     */
    public C2SModuleError() {
    	setError("", Code.Success);
    }
    
    public C2SModuleError(String message, Code code) {
    	setError(message, code);
    }
    
    public void setError(String message, Code code) {
    	_message = message;
    	_code = code;
    }

    public String getMessage() { return _message; }
    public Code getCode() { return _code; }
    
    public int getCodeToInteger() { return _code.getValue(); }
    
    @Override
    public String toString() {
    	return _message + " : " + _code;
    }
}
