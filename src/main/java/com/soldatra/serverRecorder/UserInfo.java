package com.soldatra.serverRecorder;

/**
 * The speaker's details. region, manufacturer and age are positions in MainActivity's code
 * arrays. male starts true because SexCheck preselects "남자" and sets it only on a tap.
 */
public class UserInfo {
	public String	name;
	public String	model;
	public String	phoneNumber;
	public boolean	male = true;
	public int		age;
	public int		region;
	public int		manufacturer;
}
