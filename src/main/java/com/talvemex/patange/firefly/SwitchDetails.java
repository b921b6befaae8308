/*
 * Holds the settings of one switch as a serializable, mutable record: a name, dimmable and
 * favourite values, current state, identifier, on and off timer text with matching counters, a
 * repeat flag, three generic extras, a maximum on time and a countdown. Every field is public and
 * also has a plain getter and setter that stores the value without any checks, so callers may use
 * either.
 */
package com.talvemex.patange.firefly;

import java.io.Serializable;

public class SwitchDetails implements Serializable {

	/**
	 * Fixed serialization id; changing it makes instances serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 8661759679454810672L;
	public String switchName = "Switch Name";
	public int dimmable = 0;
	public int switchFav = 0;
	public int switchNow = 0;
	public String switchID = "z";
	/**
	 * Declared as CharSequence, so any value set here must itself be serializable for the object
	 * to serialize.
	 */
	public CharSequence onTimer = "00:00:00";
	public CharSequence offTimer = "00:00:00";
	public int onTimerNow = 0;
	public int offTimerNow = 0;
	public boolean timerRepeat = false;
	public CharSequence extra1 = "";
	public int extra2 = 0;
	public boolean extra3 = false;
	public int maxOnTime = 0;
	public int countdownTimer = 0;

	/**
	 * Only these four fields are set here; all others keep the defaults above, such as switchNow 0
	 * and both timers "00:00:00".
	 */
	public SwitchDetails(String switchName1,int dimmable1,int switchFav1, String switchID1) {
		switchName = switchName1;
		dimmable = dimmable1;
		switchFav = switchFav1;
		switchID = switchID1;
	}

	public String getSwitchName() {
		return switchName ;
	}
	public void setSwitchName(String switchName1) {
		switchName = switchName1;
	}

	public int getSwitchFav() {
		return switchFav ;
	}
	public void setSwitchFav(int switchFav1) {
		switchFav = switchFav1;
	}

	public int getSwitchNow() {
		return switchNow ;
	}
	public void setSwitchNow(int switchNow1) {
		switchNow = switchNow1;
	}

	public int getDimmable() {
		return dimmable ;
	}
	public void setDimmable(int dimmable1) {
		dimmable = dimmable1;
	}

	public String getSwitchID() {
		return switchID ;
	}
	public void setSwitchID(String switchID1) {
		switchID = switchID1;
	}

	public CharSequence getOnTimer() {
		return onTimer ;
	}
	public void setOnTimer(CharSequence text) {
		onTimer = text;
	}

	public CharSequence getOffTimer() {
		return offTimer ;
	}
	public void setOffTimer(CharSequence text) {
		offTimer = text;
	}

	public int getOnTimerNow() {
		return onTimerNow ;
	}
	public void setOnTimerNow(int no) {
		onTimerNow = no;
	}

	public int getOffTimerNow() {
		return offTimerNow ;
	}
	public void setOffTimerNow(int no) {
		offTimerNow = no;
	}

	public boolean getTimerRepeat() {
		return timerRepeat ;
	}
	public void setTimerRepeat(boolean bool) {
		timerRepeat = bool;
	}

	public String getExtra1() {
		// String.valueOf turns the stored CharSequence into a String; a null extra1 comes back as
		// the text "null", not null.
		return String.valueOf(extra1) ;
	}
	public void setExtra1(String stringExtra) {
		extra1 = stringExtra;
	}

	public int getExtra2() {
		return extra2 ;
	}
	public void setExtra2(int intExtra) {
		extra2 = intExtra;
	}

	public boolean getExtra3() {
		return extra3 ;
	}
	public void setExtra3(boolean booleanExtra) {
		extra3 = booleanExtra;
	}

	public int getMaxOnTime() {
		return maxOnTime ;
	}
	public void setMaxOnTime(int maxOnTime1) {
		maxOnTime = maxOnTime1;
	}

	public int getCountdownTimer() {
		return countdownTimer ;
	}
	public void setCountdownTimer(int countdownTimer1) {
		countdownTimer = countdownTimer1;
	}

}
