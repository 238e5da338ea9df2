/*
 * Gives the game its topics and questions by querying the bundled SQLite database through one
 * lazily created DatabaseHelper. getTopicsWithGameLevel lists only topics that own at least one
 * question at a level. getQuestions turns each matching question row into a Question and lets
 * setupAnswers read the answer columns from that same cursor row.
 */
package br.com.belvizo.bigquestions.oxford.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.belvizo.bigquestions.oxford.models.Question;
import br.com.belvizo.bigquestions.oxford.models.Topic;

import java.util.ArrayList;

/**
 * Reads topics and questions from assets/databases/db.sqlite3 through DatabaseHelper.
 */
public class QuestionManager {

    /**
     * Created on the first getInstance call and kept for the process; later calls ignore their
     * context.
     */
    private static QuestionManager ourInstance;
    private DatabaseHelper databaseHelper;

    public static QuestionManager getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new QuestionManager(context);
        }
        return ourInstance;
    }

    private QuestionManager(Context context) {
        // The application context is passed, so the long-lived helper keeps no activity reference.
        databaseHelper = new DatabaseHelper(context.getApplicationContext());
    }

    /**
     * The topics that have questions at the game level, in topic_id order.
     */
    public ArrayList<Topic> getTopicsWithGameLevel(int gameLevel) {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        // The join keeps only topics with questions at the level, and DISTINCT folds the one row
        // per question into one per topic. For example, a topic with 12 questions at level 1
        // appears once.
        Cursor cur = db.rawQuery("SELECT DISTINCT topic.topic_id, topic.title FROM topic"
                        + " JOIN question ON question.topic_id = topic.topic_id"
                        + " WHERE question.game_level = ? ORDER BY topic.topic_id",
                new String[]{String.valueOf(gameLevel)});

        ArrayList<Topic> topics = new ArrayList<>();
        while (cur.moveToNext()) {
            topics.add(new Topic(cur.getInt(0), cur.getString(1)));
        }
        // Only the cursor is closed; the database stays with the helper for later calls.
        cur.close();
        return topics;
    }

    /**
     * The topic's questions at the game level, each with its four answers.
     */
    public ArrayList<Question> getQuestions(Topic topic, int gameLevel) {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        // All columns are selected, and the code below looks each one up by name, so column order
        // does not matter.
        Cursor cur = db.rawQuery("SELECT * FROM question WHERE topic_id = ? AND game_level = ?",
                new String[]{String.valueOf(topic.getTopic_id()), String.valueOf(gameLevel)});

        ArrayList<Question> questions = new ArrayList<>();
        while (cur.moveToNext()) {
            // is_bonus is stored as an integer: only 1 counts as a bonus, and any other value does
            // not.
            Question question = new Question(cur.getInt(cur.getColumnIndex("question_id")),
                    cur.getString(cur.getColumnIndex("qtype")),
                    cur.getString(cur.getColumnIndex("course")),
                    cur.getInt(cur.getColumnIndex("level")),
                    cur.getInt(cur.getColumnIndex("game_level")),
                    cur.getString(cur.getColumnIndex("text")),
                    cur.getString(cur.getColumnIndex("extra_text")),
                    cur.getString(cur.getColumnIndex("asset")),
                    cur.getString(cur.getColumnIndex("t2speech")),
                    topic,
                    cur.getInt(cur.getColumnIndex("is_bonus")) == 1,
                    cur.getString(cur.getColumnIndex("unit")),
                    cur.getInt(cur.getColumnIndex("csv_row")));
            // Reads the answers from the current row, so it must run before moveToNext advances
            // the cursor.
            question.setupAnswers(cur);
            questions.add(question);
        }
        cur.close();
        return questions;
    }
}
