/*
 * Holds a checkbox status number and a password in memory, behind plain getters and setters, with
 * no persistence or checks.
 */
package com.cyvato.school.tcpa.service;

public class ApplicationSecurity {

	private int mCheckBoxStatusNum = 0;
	private String mPassword = "";
	
	public void setCheckBoxStatus(int num){
		mCheckBoxStatusNum = num;
	}
	
	public int getCheckBoxStatus(){
		return mCheckBoxStatusNum;
	}
	
	public void setPassword(String password){
		mPassword = password;
	}
	
	public String getPassword(){
		return mPassword;
	}
}
