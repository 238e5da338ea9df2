/*
 * Holds one quiz question with its text, instruction, encoded asset, speech data and four answer
 * options. The image and audio getters read the ';'-separated asset string. setupAnswers fills the
 * answer list from a database cursor row, and answers stays null until it runs.
 */
package br.com.belvizo.bigquestions.oxford.models;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class Question implements Serializable {
	public int question_id;
	public int level;
	public int gameLevel;
	public String course;
	public Topic topic;
	public String text;	
	public String extra_text;
	public String asset;
	public String qtype;
	public String t2speech;
	public String unit;
	public boolean isBonusQuestion;
	public int csvRow;
	public ArrayList<Answer> answers;


	public Question(int question_id, String qtype, String course, int level, int gameLevel,
			String text, String extra_text, String asset, String t2speech, Topic topic, boolean isBonusQuestion, String unit, int csvRow) {
		this.question_id = question_id;
		this.course = course;
		this.level = level;
		this.unit = unit;
		this.gameLevel = gameLevel;
		this.text = text;
		this.extra_text = extra_text;
		this.asset = asset;
		this.qtype = qtype;
		this.t2speech = t2speech;
		this.topic = topic;
		this.isBonusQuestion = isBonusQuestion;
		this.csvRow = csvRow;
	}


	/**
	 * Follows the same rule as Answer.getAnswerImage: an image/png first part means the last part
	 * is Base64-decoded, and anything else returns null.
	 */
	public Bitmap getQuestionImage() {
		String[] parts = asset.split(";");
		if (parts[0].equals("image/png")) {
			byte[] decodedString = Base64.decode(parts[parts.length-1], Base64.DEFAULT);
			Bitmap bmp = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
			return bmp;
		} else {
			return null;
		}
	}


	/* The question with its instruction (extra_text), if any, on the line under it. */
	public String getTextWithInstruction() {
		return extra_text.isEmpty() ? text : text + "\n" + extra_text;
	}

	public String getQuestionAudioData() {
		// The second ';'-part is taken as the Base64 audio payload and wrapped in a data URI, so
		// asset must have at least two parts.
		String[] parts = asset.split(";");
		return "data:audio/mp3;base64," + parts[1];
	}

	public String getQuestionText2SpeechData() {
		return "data:audio/mp3;base64," + t2speech;
	}

	public void setupAnswers(Cursor cur) {
		answers = new ArrayList<Answer>();

		// The correct column holds 1 to 4, naming the right answer. For example, correct = 3 marks
		// answer3, which is created with order 2, as correct.
		answers.add(new Answer(0, cur.getString(cur.getColumnIndex("answer1")), 
				(cur.getInt(cur.getColumnIndex("correct"))) == 1, 
				cur.getString(cur.getColumnIndex("qtype"))));

		answers.add(new Answer(1, cur.getString(cur.getColumnIndex("answer2")), 
				(cur.getInt(cur.getColumnIndex("correct"))) == 2, 
				cur.getString(cur.getColumnIndex("qtype"))));

		answers.add(new Answer(2, cur.getString(cur.getColumnIndex("answer3")), 
				(cur.getInt(cur.getColumnIndex("correct"))) == 3, 
				cur.getString(cur.getColumnIndex("qtype"))));

		answers.add(new Answer(3, cur.getString(cur.getColumnIndex("answer4")), 
				(cur.getInt(cur.getColumnIndex("correct"))) == 4, 
				cur.getString(cur.getColumnIndex("qtype"))));

		// Shuffling randomizes the display position, so callers must use order or isCorrect, not
		// the list index, to identify an answer.
		Collections.shuffle(answers);

	}
}
