/*
 * Callback through which CtrlPingClient delivers each test result, on the thread that fires it.
 */
package com.cytanex.android.helpers;

public interface CtrlPingClientListener {
	public void pingResult( CtrlPingClientResult p_result );
}
