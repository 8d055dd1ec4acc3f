/*
 * Parses one course record of a licence reply into public fields, including its list of zip file
 * names.
 */
package com.tellerex.flashcard2.app;

import java.util.ArrayList;

/**
 * One course of the licence reply: cid@@name@@picture@@bytes@@Y|N@@file,file...
 */
public class CourseObj {
	public String cid;
	public String cname;
	public String picname;
	public long fsize;
	public boolean drmok;
	public ArrayList<CourseFile> al = new ArrayList<CourseFile>();

	public CourseObj(String record) {
		// Fields 0 to 4 must exist; the file list is optional and blank names are dropped, so
		// a.zip, ,b.zip yields two files.
		String[] f = record.split("@@");
		cid = f[0];
		cname = f[1];
		picname = f[2];
		fsize = Long.parseLong(f[3].trim());
		drmok = f[4].equalsIgnoreCase("Y");
		if (f.length > 5)
			for (String fn : f[5].split(","))
				if (!fn.trim().isEmpty())
					al.add(new CourseFile(fn.trim()));
	}

	@Override
	public String toString() {
		return cname;
	}

	/** A zip file of the course, such as abc_tellerex_x100_s14.zip. */
	public static class CourseFile {
		private String fname;

		public CourseFile(String fname) {
			this.fname = fname;
		}

		public String getFname() {
			return fname;
		}
	}
}
