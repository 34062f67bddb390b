/*
 * Per-operation record of outcome and measurements: the type, an integer result (Operation.call
 * sets 0 on success, -1 on failure), start and end wall-clock times in milliseconds, and input and
 * output byte counts. toString emits a tab-separated row whose columns match getHeader.
 */
package es.udc.gac.flamemr.core.task.operation;

public class OperationInfo {

	
	private int result;
	private OperationType type;
	private long endMilis;
	private long startMilis;
	private long inputBytes;
	private long outputBytes;

	public OperationInfo(OperationType type) {
		this.type = type;
	}

	public OperationType getType() {
		return type;
	}

	public int getResult() {
		return result;
	}
	
	public void started() {
         this.startMilis = System.currentTimeMillis();		
	}
	
	public void setResult(int result, Throwable t) {
		this.result = result;
	}

	public long getInputBytes() {
		return inputBytes;
	}

	public void setInputBytes(long inputBytes) {
		this.inputBytes = inputBytes;		
	}

	public long getOutputBytes() {
		return outputBytes;
	}

	public void setOutputBytes(long outputBytes) {
		this.outputBytes = outputBytes;
	}

	public void finished() {
         this.endMilis = System.currentTimeMillis();		
	}
	
	public long getEndMillis() {
		return endMilis;
	}
	
	public long getStartMilis() {
		return startMilis;
	}

	@Override
	public String toString() {
		// Timing fields are not printed; the row holds only type, result, input bytes and output
		// bytes, in the same order as getHeader, e.g. "MAP\t0\t1024\t512".
		String out = this.type.toString()  + 
				 "\t" + this.result;

		out += "\t" + this.inputBytes + "\t" + this.outputBytes;				

		return out;
	}

	public static String getHeader() {
		String out = "TYPE" +
			"\tRESULT" ;

		out += "\tINPUT\t" + "OUTPUT";
		return out;
	}



}
