/*
 * Holds one answer option: its position, its text or encoded image, whether it is the correct one,
 * and the question type.
 */
package br.com.belvizo.bigquestions.oxford.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.Serializable;

public class Answer implements Serializable {
	public int order;
	public String string;
	public boolean isCorrect;
	public String qtype;

	public Answer(int order, String string, boolean isCorrect, String qtype) {
		this.order = order;
		this.string = string;
		this.isCorrect = isCorrect;
		this.qtype = qtype;
	}
	
	
	/**
	 * If the first ';'-separated part is image/png, the last part is Base64-decoded into a Bitmap;
	 * any other content returns null.
	 */
	public Bitmap getAnswerImage() {
		String[] parts = string.split(";");
		if (parts[0].equals("image/png")) {
			byte[] decodedString = Base64.decode(parts[parts.length-1], Base64.DEFAULT);
			Bitmap bmp = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
			return bmp;
		} else {
			return null;
		}
	}	
	
	@Override
	public String toString() {
		return string;
	}
}
