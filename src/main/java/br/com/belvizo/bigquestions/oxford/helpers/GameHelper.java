/*
 * Turns stored questions into playable screens. It draws a shuffled question list from
 * QuestionManager for a topic and level, builds a pair of fragments for one question, and picks a
 * help type to offer for that question. The pair is the prompt and the way to answer it, and the
 * question's qtype letter selects which fragments are used. The three static methods share no
 * state, so a caller can fetch a list once and then call createGame and getBonus for each
 * question. Question fragments receive either the text and extra text under QuestionTextFragment
 * keys or the whole Question under "question". Answer fragments receive either four Answer
 * objects, the correct answer's string, or the whole Question.
 */
package br.com.belvizo.bigquestions.oxford.helpers;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import br.com.belvizo.bigquestions.oxford.fragments.AnswerAudiosFragment;
import br.com.belvizo.bigquestions.oxford.fragments.AnswerImageFragment;
import br.com.belvizo.bigquestions.oxford.fragments.AnswerKeyboardFragment;
import br.com.belvizo.bigquestions.oxford.fragments.AnswerSpeechFragment;
import br.com.belvizo.bigquestions.oxford.fragments.AnswerTextChoicesFragment;
import br.com.belvizo.bigquestions.oxford.fragments.AnswerTextFragment;
import br.com.belvizo.bigquestions.oxford.fragments.QuestionAudioFragment;
import br.com.belvizo.bigquestions.oxford.fragments.QuestionImageFragment;
import br.com.belvizo.bigquestions.oxford.fragments.QuestionTextFragment;
import br.com.belvizo.bigquestions.oxford.models.Answer;
import br.com.belvizo.bigquestions.oxford.models.HelpType;
import br.com.belvizo.bigquestions.oxford.models.Question;
import br.com.belvizo.bigquestions.oxford.models.Topic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * Provides the method to create the question fragments with the answer fragments
 */

public class GameHelper {

    /**
     * Provides the all possible questions/answers to be used on game play
     * @param context context
     * @param level the level
     * @param topic the topic
     * @return a list of questions
     */
    public static ArrayList<Question> getQuestionsList(Context context, Topic topic, int level) {
        ArrayList<Question> questions = QuestionManager.getInstance(context).getQuestions(topic, level);
        // Shuffling before taking the first ten gives each game a random draw instead of the
        // stored order; the shuffle reorders the very list object that getQuestions returned.
        Collections.shuffle(questions);
        // Needs at least ten questions for the topic and level, since with fewer subList throws
        // IndexOutOfBoundsException; copying into a new ArrayList detaches the result from the
        // shuffled list, because a subList is only a view of it.
        return new ArrayList<>(questions.subList(0, 10));
    }

    /**
     * Provides the all possible questions/answers to be used on multiplayer play
     * @param context context
     * @param level the level
     * @param topic the topic
     * @return a list of questions
     */
    public static ArrayList<Question> getQuestionsListforMultuplayer(Context context, Topic topic, int level) {
        ArrayList<Question> questions = QuestionManager.getInstance(context).getQuestions(topic, level);
        Collections.shuffle(questions);
        // Unlike getQuestionsList, the multiplayer list keeps every question for the topic and
        // level, only shuffled, and so has no minimum size.
        return new ArrayList<>(questions);
    }

    /**
     * Creates question and answer fragments
     * @param question a question with 4 answers
     * @return an array of fragments (the first item is a question fragment, the second is an answer fragment)
     */
    public static Fragment[] createGame(Question question) {
        // Index 0 receives the question fragment and index 1 the answer fragment; for a qtype not
        // handled below both slots stay null.
        Fragment[] fragments = new Fragment[2];

        Bundle questionBundle = new Bundle();
        Bundle answerBundle = new Bundle();

        // qtype is a one-letter String matched with equals by the switch; a null qtype makes the
        // switch throw NullPointerException.
        switch (question.qtype) {
            case "A": //Type A: No asset: Text - 4 answers - answer = string
                fragments[0] = new QuestionTextFragment();
                questionBundle.putString(QuestionTextFragment.TEXT_KEY, question.text);
                questionBundle.putString(QuestionTextFragment.SUBTEXT_KEY, question.extra_text);
                fragments[0].setArguments(questionBundle);

                fragments[1] = new AnswerTextFragment();
                // The four-choice cases index answers 0 to 3 directly, so the question must carry
                // at least four answers or get throws IndexOutOfBoundsException, and any answers
                // past the fourth are ignored.
                answerBundle.putSerializable(AnswerTextFragment.ANSWER_1_KEY, question.answers.get(0));
                answerBundle.putSerializable(AnswerTextFragment.ANSWER_2_KEY, question.answers.get(1));
                answerBundle.putSerializable(AnswerTextFragment.ANSWER_3_KEY, question.answers.get(2));
                answerBundle.putSerializable(AnswerTextFragment.ANSWER_4_KEY, question.answers.get(3));
                fragments[1].setArguments(answerBundle);
                break;
            case "B": //Type B: Image or Text: Text - 4 answers - answer = string
                // An empty asset means the prompt is plain text; any non-empty asset is shown as
                // an image in this case, with no test for audio.
                if (question.asset.isEmpty()) { // Text
                    fragments[0] = new QuestionTextFragment();
                    questionBundle.putString(QuestionTextFragment.TEXT_KEY, question.text);
                    questionBundle.putString(QuestionTextFragment.SUBTEXT_KEY, question.extra_text);
                    fragments[0].setArguments(questionBundle);
                } else { // Image
                    fragments[0] = new QuestionImageFragment();
                    // Image and audio prompt fragments receive the whole Question, serialized into
                    // the bundle, instead of the separate text and subtext fields.
                    questionBundle.putSerializable("question", question);
                    fragments[0].setArguments(questionBundle);
                }

                fragments[1] = new AnswerTextFragment();
                answerBundle.putSerializable(AnswerTextFragment.ANSWER_1_KEY, question.answers.get(0));
                answerBundle.putSerializable(AnswerTextFragment.ANSWER_2_KEY, question.answers.get(1));
                answerBundle.putSerializable(AnswerTextFragment.ANSWER_3_KEY, question.answers.get(2));
                answerBundle.putSerializable(AnswerTextFragment.ANSWER_4_KEY, question.answers.get(3));
                fragments[1].setArguments(answerBundle);
                break;
            case "C": //Type C: Audio: Text - 4 answers - answer = string
                fragments[0] = new QuestionAudioFragment();
                questionBundle.putSerializable("question", question);
                fragments[0].setArguments(questionBundle);

                fragments[1] = new AnswerTextFragment();
                answerBundle.putSerializable(AnswerTextFragment.ANSWER_1_KEY, question.answers.get(0));
                answerBundle.putSerializable(AnswerTextFragment.ANSWER_2_KEY, question.answers.get(1));
                answerBundle.putSerializable(AnswerTextFragment.ANSWER_3_KEY, question.answers.get(2));
                answerBundle.putSerializable(AnswerTextFragment.ANSWER_4_KEY, question.answers.get(3));
                fragments[1].setArguments(answerBundle);
                break;
            case "D": //Type D: Text, Audio or Image: Write - answer = string
                if (question.asset.isEmpty()) { // Text
                    fragments[0] = new QuestionTextFragment();
                    questionBundle.putString(QuestionTextFragment.TEXT_KEY, question.text);
                    questionBundle.putString(QuestionTextFragment.SUBTEXT_KEY, question.extra_text);
                    fragments[0].setArguments(questionBundle);
                } else if (question.asset.contains("audio")) { //Audio
                    fragments[0] = new QuestionAudioFragment();
                    questionBundle.putSerializable("question", question);
                    fragments[0].setArguments(questionBundle);
                } else { // Image
                    fragments[0] = new QuestionImageFragment();
                    questionBundle.putSerializable("question", question);
                    fragments[0].setArguments(questionBundle);
                }

                fragments[1] = new AnswerKeyboardFragment();
                // The keyboard answer needs only the expected string. Starting from the first
                // answer, the loop keeps the last answer flagged isCorrect, so with answers [x,
                // y(correct), z] it sends y's string under "correct". With no flag set the first
                // answer's string is sent.
                Answer answer = question.answers.get(0);
                for (Answer a : question.answers) {
                    if (a.isCorrect) {
                        answer = a;
                    }
                }
                answerBundle.putString("correct", answer.string);
                fragments[1].setArguments(answerBundle);
                break;
            case "E": //Type E: Text or Image: Speech - answer = string
                if (question.asset.isEmpty()) { // Text
                    fragments[0] = new QuestionTextFragment();
                    questionBundle.putString(QuestionTextFragment.TEXT_KEY, question.text);
                    questionBundle.putString(QuestionTextFragment.SUBTEXT_KEY, question.extra_text);
                    fragments[0].setArguments(questionBundle);
                } else { // Image
                    fragments[0] = new QuestionImageFragment();
                    questionBundle.putSerializable("question", question);
                    fragments[0].setArguments(questionBundle);
                }

                fragments[1] = new AnswerSpeechFragment();
                // Same choice as type D: the last correct answer wins with the first answer as
                // fallback, and an empty answer list makes get(0) throw before the loop runs.
                Answer ans = question.answers.get(0);
                for (Answer a : question.answers) {
                    if (a.isCorrect) {
                        ans = a;
                    }
                }
                answerBundle.putString("correct", ans.string);
                fragments[1].setArguments(answerBundle);
                break;
            case "F": //Type F: Text or Image: Choice Audio
                if (question.asset.isEmpty()) { // Text
                    fragments[0] = new QuestionTextFragment();
                    questionBundle.putString(QuestionTextFragment.TEXT_KEY, question.text);
                    questionBundle.putString(QuestionTextFragment.SUBTEXT_KEY, question.extra_text);
                    fragments[0].setArguments(questionBundle);
                } else { // Image
                    fragments[0] = new QuestionImageFragment();
                    questionBundle.putSerializable("question", question);
                    fragments[0].setArguments(questionBundle);
                }

                // The audio-choices fragment gets the whole Question and reads the answers from
                // it, so this case does not index four answers here.
                fragments[1] = new AnswerAudiosFragment();
                answerBundle.putSerializable("question", question);
                fragments[1].setArguments(answerBundle);
                break;
            case "G": //Type G: Audio: Choice Image - 4 answers
                fragments[0] = new QuestionAudioFragment();
                questionBundle.putSerializable("question", question);
                fragments[0].setArguments(questionBundle);

                // Image choices are stored under AnswerImageFragment's own keys rather than
                // AnswerTextFragment's, although the four answers are passed in the same order.
                fragments[1] = new AnswerImageFragment();
                answerBundle.putSerializable(AnswerImageFragment.ANSWER_1_KEY, question.answers.get(0));
                answerBundle.putSerializable(AnswerImageFragment.ANSWER_2_KEY, question.answers.get(1));
                answerBundle.putSerializable(AnswerImageFragment.ANSWER_3_KEY, question.answers.get(2));
                answerBundle.putSerializable(AnswerImageFragment.ANSWER_4_KEY, question.answers.get(3));
                fragments[1].setArguments(answerBundle);
                break;
            case "H": //Type H: Text: Choice Image - 4 answers
                fragments[0] = new QuestionTextFragment();
                questionBundle.putString(QuestionTextFragment.TEXT_KEY, question.text);
                questionBundle.putString(QuestionTextFragment.SUBTEXT_KEY, question.extra_text);
                fragments[0].setArguments(questionBundle);

                fragments[1] = new AnswerImageFragment();
                answerBundle.putSerializable(AnswerImageFragment.ANSWER_1_KEY, question.answers.get(0));
                answerBundle.putSerializable(AnswerImageFragment.ANSWER_2_KEY, question.answers.get(1));
                answerBundle.putSerializable(AnswerImageFragment.ANSWER_3_KEY, question.answers.get(2));
                answerBundle.putSerializable(AnswerImageFragment.ANSWER_4_KEY, question.answers.get(3));
                fragments[1].setArguments(answerBundle);
                break;
            case "I": //Type I: Image: Choices Text - 4 answers - answer = string
                fragments[0] = new QuestionImageFragment();
                questionBundle.putSerializable("question", question);
                fragments[0].setArguments(questionBundle);

                fragments[1] = new AnswerTextFragment();
                answerBundle.putSerializable(AnswerTextFragment.ANSWER_1_KEY, question.answers.get(0));
                answerBundle.putSerializable(AnswerTextFragment.ANSWER_2_KEY, question.answers.get(1));
                answerBundle.putSerializable(AnswerTextFragment.ANSWER_3_KEY, question.answers.get(2));
                answerBundle.putSerializable(AnswerTextFragment.ANSWER_4_KEY, question.answers.get(3));
                fragments[1].setArguments(answerBundle);
                break;
            case "J": //Type J: Audio: Choices Text - 4 answers - answer = string
                fragments[0] = new QuestionAudioFragment();
                questionBundle.putSerializable("question", question);
                fragments[0].setArguments(questionBundle);

                fragments[1] = new AnswerTextFragment();
                answerBundle.putSerializable(AnswerTextFragment.ANSWER_1_KEY, question.answers.get(0));
                answerBundle.putSerializable(AnswerTextFragment.ANSWER_2_KEY, question.answers.get(1));
                answerBundle.putSerializable(AnswerTextFragment.ANSWER_3_KEY, question.answers.get(2));
                answerBundle.putSerializable(AnswerTextFragment.ANSWER_4_KEY, question.answers.get(3));
                fragments[1].setArguments(answerBundle);
                break;
            case "K": //Type K: Text: Choices Text - answer = string
                fragments[0] = new QuestionTextFragment();
                questionBundle.putString(QuestionTextFragment.TEXT_KEY, question.text);
                questionBundle.putString(QuestionTextFragment.SUBTEXT_KEY, question.extra_text);
                fragments[0].setArguments(questionBundle);

                fragments[1] = new AnswerTextChoicesFragment();
                // For type K the correct answer's string goes under "sentence", not "correct",
                // chosen by the same last-match rule with the first answer as fallback.
                Answer correctAnswer = question.answers.get(0);
                for (Answer a : question.answers) {
                    if (a.isCorrect) {
                        correctAnswer = a;
                    }
                }
                answerBundle.putString("sentence", correctAnswer.string);
                fragments[1].setArguments(answerBundle);
                break;
            // Unrecognised letters end here, so the returned array holds two nulls.
            default:
                break;
        }

        return fragments;
    }

    /**
     * Generates the type of help
     * @param question a question
     * @return the help type
     */
    public static HelpType getBonus(Question question) {
        Random rand = new Random();
        // nextInt(12) yields 0 to 11 and only 0 and 6 are multiples of 6, so Lucky comes first
        // with probability 2 in 12, one in six, whatever the question type.
        if (rand.nextInt(12) % 6 == 0) {
            return HelpType.Lucky;
        }

        // Otherwise the help depends only on the type: written answers (D) get FirstCharacter,
        // spoken answers (E) get Trick and sentence choices (K) get Norman.
        switch (question.qtype) {
            case "D":
                return HelpType.FirstCharacter;
            case "E":
                return HelpType.Trick;
            case "K":
                return HelpType.Norman;
            // All choice types, and any unrecognised letter, share the default branch.
            case "A":
            case "B":
            case "C":
            case "F":
            case "G":
            case "H":
            case "I":
            case "J":
            default:
                // Counts answers whose text is non-empty. Exactly two filled answers give Trick,
                // and any other count gives BlueClue; for example, four filled answers give
                // BlueClue.
                int filledAnswers = 0;
                for (Answer a : question.answers) {
                    if (!a.string.isEmpty()) {
                        filledAnswers++;
                    }
                }
                return (filledAnswers == 2) ? HelpType.Trick : HelpType.BlueClue;
        }
    }
}
