/*
 * Holds one ping test outcome: an error string, measured counts and delays in ms, or all -1 for an
 * aborted test; getQuality turns it into a grade.
 */
package com.cytanex.android.helpers;

public class CtrlPingClientResult
{
	public static final int _delaiThresholdMedium = 3500;
	public static final int _delaiThresholdBad = 6000;
	public static final double _pourcentTresholdPacketLoss = 0.05;

	public enum QUALITYRESULT { ERROR, FAILED, BAD, FAIR, GOOD };

	public long _nbrPacket = -1;
	public long _meansDelai = -1;
	public long _maxDelai = -1;
	public long _minDelai = -1;
	public long _missing = -1;
	
	public String errorSTR = null;
	
	public int _connectionType = 0;

	/**
	 * Checks in this order: error string, then all-unset FAILED, then loss above 5% of packets
	 * (truncated), then the median delay. Example: 100 packets allow 5 missing, so 6 give BAD; 0
	 * missing with a 4000 ms median gives FAIR, and above 6000 ms gives BAD.
	 */
	public QUALITYRESULT getQuality(){

		int maxMissing = (int)((double)_nbrPacket * _pourcentTresholdPacketLoss);
		
		if (errorSTR != null){
			return QUALITYRESULT.ERROR;
		}
		
		if (_meansDelai == -1 && _missing == -1){
			return QUALITYRESULT.FAILED;
		}
		
		if (_missing > maxMissing){
			return QUALITYRESULT.BAD;
		}
		
		if (_meansDelai > _delaiThresholdBad){
			return QUALITYRESULT.BAD;
		}
		
		if (_meansDelai > _delaiThresholdMedium){
			return QUALITYRESULT.FAIR;
		}
		return QUALITYRESULT.GOOD;
	}
	
	public CtrlPingClientResult( ) {

	}

	/**
	 * The parameters come in the order min, max, median, unlike the fields, and CtrlPingClient
	 * passes them in that order.
	 */
	public CtrlPingClientResult( int p_nbrPacket, long p_missing, long p_minDelay, long p_maxdelay, long p_meansDelay, int p_connectionType) {
		_nbrPacket = p_nbrPacket;
		_missing = p_missing;
		_connectionType = p_connectionType;
		
		_maxDelai = p_maxdelay;
		_minDelai = p_minDelay;
		_meansDelai = p_meansDelay;
	}
	
	public CtrlPingClientResult( String p_errorSTR ) {
		errorSTR = p_errorSTR;
	}
}
