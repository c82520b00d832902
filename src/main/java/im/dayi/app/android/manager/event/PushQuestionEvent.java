/*
 * Tags a push-question update with one of three CATEGORY_* values and can attach the QuestionModel
 * that the update concerns.
 */
package im.dayi.app.android.manager.event;

import im.dayi.app.android.model.QuestionModel;

public class PushQuestionEvent {
    public static final int CATEGORY_UPDATE_PUSH_STATE = 1;
    public static final int CATEGORY_UPDATE_PUSH_QUESTION = 2;
    public static final int CATEGORY_UPDATE_PUSH_QUESTION_LIST = 3;

    private int category;
    private QuestionModel questionModel;

    /**
     * questionModel stays null with this constructor, so a receiver must check it before use
     * unless the category guarantees a model.
     */
    public PushQuestionEvent(int category) {
        this.category = category;
    }

    public PushQuestionEvent(int category, QuestionModel questionModel) {
        this.category = category;
        this.questionModel = questionModel;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public QuestionModel getQuestionModel() {
        return questionModel;
    }

    public void setQuestionModel(QuestionModel questionModel) {
        this.questionModel = questionModel;
    }

}
