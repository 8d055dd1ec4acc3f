/*
 * Holds one course tile's display name, course id, course path and picture file name; the
 * constructor sets them and no method changes them afterwards.
 */
package com.tellerex.flashcard2.app;

/**
 * A course tile of GridAll.
 */
public class Book {
	private String name;
	private String cid;
	private String cpath;
	private String picname;

	public Book(String name, String cid, String cpath, String picname) {
		this.name = name;
		this.cid = cid;
		this.cpath = cpath;
		this.picname = picname;
	}

	public String getName() {
		return name;
	}

	public String getCid() {
		return cid;
	}

	public String getCpath() {
		return cpath;
	}

	public String getPicname() {
		return picname;
	}
}
