/*
 * Serializable record of one study card: three texts, a media file URI, a skill value and a
 * recorded flag. When a text contains a line-break tag, the constructor derives a short form from
 * it. The short form is the text before the first tag, or, if that part is blank, the tag-stripped
 * rest cut to 12 characters plus "..". The getters return the short form when one was made, while
 * toString and toHTML use the full texts.
 */
package com.tellerex.flashcard2.app;

import android.text.Html;

import java.io.Serializable;

public class Order implements Serializable {
	private String jpn;
	private String chn;
	private String pn;
	
	/**
	 * Skill starts at 0 and changes only through setSkill.
	 */
	private int skill = 0;
	private String jpn_s;
	private String chn_s;
	private String pn_s;
	private boolean chnlongTxt = false;
	private boolean pnlongTxt = false;
	private boolean jpnlongTxt = false;
		
	private String mediaFile;
	
	private boolean isRecorded = false;

	public Order(String pn, String jpn, String chn, String mediaFile) {
		this.pn = pn;
		this.jpn = jpn;
		this.chn = chn;
		
		// pn and jpn are searched for lowercase "<br>", and chn for uppercase "<BR>"; the search
		// is case-sensitive.
		int siBegin = pn.indexOf("<br>");
		if (siBegin == -1)
			pnlongTxt = false;
		else{
			pnlongTxt = true;
			pn_s = pn.substring(0, siBegin);
			if (pn_s.trim().equals("")){
				String pn1 = pn.substring(siBegin+4);
				// Html.fromHtml strips the markup, and newlines are then removed.
				pn1 = Html.fromHtml(pn1).toString().replaceAll("\\n","");
				// A remainder of 14 or more characters is cut to 12 plus "..", while 13 or fewer
				// are kept whole.
				if (pn1.length() >13)
					pn_s = pn1.substring(0, 12)+"..";
				else 
					pn_s = pn1;
			}
		}
		
		siBegin = jpn.indexOf("<br>");
		if (siBegin == -1)
			jpnlongTxt = false;
		else{
			jpnlongTxt = true;
			jpn_s = jpn.substring(0, siBegin);
			if (jpn_s.trim().equals("")){
				String jpn1 = jpn.substring(siBegin+4);
				jpn1 = Html.fromHtml(jpn1).toString().replaceAll("\\n","");
				if (jpn1.length() >13)
					jpn_s = jpn1.substring(0,12)+"..";
				else 
					jpn_s = jpn1;
			}
		}
		
		siBegin = chn.indexOf("<BR>");
		if (siBegin == -1)
			chnlongTxt = false;
		else{
			chnlongTxt = true;
			chn_s = chn.substring(0, siBegin);
			if (chn_s.trim().equals("")){
				String chn1 = chn.substring(siBegin+4);
				chn1 = Html.fromHtml(chn1).toString().replaceAll("\\n","");
				if (chn1.length() >13)
					chn_s = chn1.substring(0,12) + "..";
				else 
					chn_s = chn1;
			}
		}
		
		this.mediaFile = mediaFile; // URI
	}

	@Override
	public String toString() {
		// Full texts, one per line, followed by the media file.
		return jpn + "\n" + pn + "\n" + chn + "\n" + mediaFile;
	}
	
	public String toHTML(String pnColor, String chnColor) {
		// Full texts, with pn and chn each on a new line in its own color.
		return jpn + 
				"<Font STYLE='color:" + pnColor + "'><br>"+ pn + 
				"</Font><Font STYLE='color:" + chnColor + "'><br>"+ chn + "</Font>";
		
	}

	public String getChn() {
		if (!chnlongTxt) return chn;
		return (chn_s);
	}

	public String getJpn() {
		if (!jpnlongTxt) return jpn;
		return (jpn_s);
	}

	public String getMediaFn() {
		return mediaFile;
	}

	public String getPn() {
		if (!pnlongTxt) return pn;
		return (pn_s);
	}

	public boolean getRecorded() {
		return isRecorded;
	}
	
	public int getSkill() {
		return skill;
	}
	
	/**
	 * The setters replace only the full text; the short forms and long-text flags keep their
	 * constructor values, so the getters may still return the old short text.
	 */
	public void setChn(String chn) {
		this.chn = chn;
	}

	public void setJpn(String jpn) {
		this.jpn = jpn;
	}

	public void setPn(String pn) {
		this.pn = pn;
	}
	
	public void setRecorded(boolean b) {
		this.isRecorded = b;
	}

	public void setSkill(int skill) {
		this.skill = skill;
	}
}
