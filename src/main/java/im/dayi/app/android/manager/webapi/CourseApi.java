/*
 * Wraps the teacher-side course endpoints. Each public method builds request parameters, picks a
 * fixed URL and passes an anonymous CommonResponseHandler to AsyncWebClient. The call returns at
 * once, and the outcome reaches the caller later through the given Handler. On success the message
 * carries the parsed model or list; on failure it carries the fail code, plus the server's message
 * when the server itself reported failure. Both course detail fetches also cache the "all_tags"
 * array in Preferences as a side effect of parsing.
 */
package im.dayi.app.android.manager.webapi;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.minevia.android.common.util.Preferences;
import com.minevia.android.common.web.AsyncWebClient;
import com.minevia.android.common.web.CommonResponse;
import com.minevia.android.common.web.CommonResponseHandler;

import im.dayi.app.android.manager.data.PojoParser;
import im.dayi.app.android.model.CourseCommentModel;
import im.dayi.app.android.model.CourseModel;
import im.dayi.app.android.model.Student;
import im.dayi.app.android.module.orders.model.ShoppingDetail;
import im.dayi.app.library.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;

public class CourseApi extends BaseApi {

	public CourseApi(Context context) {
		super(context);
	}

	/**
	 * Builds a CourseModel from the response data, sets its description and attaches its comments,
	 * then sends it with successMsg.
	 */
	public void getCourseDetail(int courseType, int courseId, final Handler handler, final int successMsg, final int failMsg){
        RequestParams params = new RequestParams();
		params.put("course_type", courseType);
        params.put("course_id", courseId);
        // Same endpoint as getGreatCourseDetail; the two methods differ only in how much of the
        // response they parse.
        String apiUrl = "http://api.example/api/app/teacher/course_detail/";
        CommonResponseHandler responseHandler = new CommonResponseHandler("GetCourseDetail", false) {
            @Override
            public void onSuccess(CommonResponse response) {
                // There are three failure routes. A null response sends failMsg with no payload, a
                // server-declared failure sends failMsg with the server message, and a parsing
                // exception sends failMsg and is passed to resolveException.
                if (response != null) {
                    if (response.isSucceed()) {
                        try {
                            JSONObject detailJsonObj = JSONUtil.toJSONObject(response.getData());
                            //update all teacher tags set
                            JSONArray allTagJsonArray =  detailJsonObj.getJSONArray("all_tags");

                            // The array is cached as JSON text only when it is non-empty, so a
                            // missing or empty "all_tags" leaves any earlier cached list in place.
                            if(!JSONUtil.isEmpty(allTagJsonArray)) {
                                Preferences.getInstance().set("pref_course_tags_list", allTagJsonArray.toString());
                            }

                            CourseModel courseModel = CourseModel.generateCourseModel(detailJsonObj);
                            // The description is set here from the "description" key, separately
                            // from generateCourseModel.
                            courseModel.setDesc(detailJsonObj.getString("description"));

                            //comments
                            JSONArray commentsJsonArray = detailJsonObj.getJSONArray("comments_responses");
                            int commentsCount;
                            // A missing or empty "comments_responses" leaves the model with no
                            // comments added. Otherwise comments are added in array order.
                            if (!JSONUtil.isEmpty(commentsJsonArray)) {
                                commentsCount = commentsJsonArray.size();
                                for (int i = 0; i < commentsCount; i++) {
                                    JSONObject commentJsonObj = commentsJsonArray.getJSONObject(i);
                                    CourseCommentModel courseCommentModel = CourseCommentModel.generateCommentModel(commentJsonObj);
                                    courseModel.addComment(courseCommentModel);
                                }
                            }


                            // Sent only after every parsing step has finished, so the receiver
                            // never gets a half-built model.
                            sendMsgToHandler(handler, successMsg, courseModel);
                        } catch (Exception ex) {
                            sendMsgToHandler(handler, failMsg);
                            // The same label as the handler's tag marks the report, so logged
                            // failures can be matched to this request.
                            BaseApi.resolveException(ex, this.getRequestURI().toString(), "GetCourseDetail", false);
                        }
                    } else {
                        sendMsgToHandler(handler, failMsg, response.getMsg());
                    }
                } else {
                    sendMsgToHandler(handler, failMsg);
                }
            }

            @Override
            public void onFailure() {
                // Network-level failure gets the same failMsg as a null response, with no message
                // text.
                sendMsgToHandler(handler, failMsg);
            }
        };
        AsyncWebClient.get(mContext, apiUrl, params, responseHandler);
	}

	/**
	 * Parses everything getCourseDetail does, then adds paid students, the waiting-to-pay count
	 * and the waiting students.
	 */
	public void getGreatCourseDetail(int courseType, int courseId, final Handler handler, final int successMsg, final int failMsg){
		RequestParams params = new RequestParams();
		params.put("course_type", courseType);
		params.put("course_id", courseId);
		String apiUrl = "http://api.example/api/app/teacher/course_detail/";
		CommonResponseHandler responseHandler = new CommonResponseHandler("GetGreatCourseDetail", true) {
			@Override
			public void onSuccess(CommonResponse response) {
				if (response != null) {
					if (response.isSucceed()) {
						try {
							JSONObject detailJsonObj = JSONUtil.toJSONObject(response.getData());

							//update all teacher course tags set
							JSONArray allTagJsonArray =  detailJsonObj.getJSONArray("all_tags");

							if(!JSONUtil.isEmpty(allTagJsonArray)) {
								Preferences.getInstance().set("pref_course_tags_list", allTagJsonArray.toString());
							}

							CourseModel courseModel = CourseModel.generateCourseModel(detailJsonObj);
							courseModel.setDesc(detailJsonObj.getString("description"));
							//comments
							JSONArray commentsJsonArray = detailJsonObj.getJSONArray("comments_responses");

							if (!JSONUtil.isEmpty(commentsJsonArray)) {
								int commentsCount = commentsJsonArray.size();
								for (int i = 0; i < commentsCount; i++) {
									JSONObject commentJsonObj = commentsJsonArray.getJSONObject(i);
									CourseCommentModel courseCommentModel = CourseCommentModel.generateCommentModel(commentJsonObj);
									courseModel.addComment(courseCommentModel);
								}
							}

							//payed students
							JSONArray payedStudentJsonArray = detailJsonObj.getJSONArray("pay_students");
							// Paid students are appended in array order; a missing or empty
							// "pay_students" adds none.
							if (!JSONUtil.isEmpty(payedStudentJsonArray)) {
								int studentsCount = payedStudentJsonArray.size();
								for (int i = 0; i < studentsCount; i++) {
									JSONObject payedStudentJsonObj = payedStudentJsonArray.getJSONObject(i);
									Student student = Student.generateStudentModel(payedStudentJsonObj);
									courseModel.addPayedStudent(student);
								}
							}

							//not payed students
							int waitingPayStudentCount = detailJsonObj.getIntValue("watting_pay_students_count");
							courseModel.setWaitingPayCount(waitingPayStudentCount);
							JSONArray watingPayStudentJsonArray = detailJsonObj.getJSONArray("watting_pay_students");
							// Students from this array go to the not-paid list.
							if (!JSONUtil.isEmpty(watingPayStudentJsonArray)) {
								int studentsCount = watingPayStudentJsonArray.size();
								for (int i = 0; i < studentsCount; i++) {
									JSONObject payedStudentJsonObj = watingPayStudentJsonArray.getJSONObject(i);
									Student student = Student.generateStudentModel(payedStudentJsonObj);
									courseModel.addNotPayedStudent(student);
								}
							}


							sendMsgToHandler(handler, successMsg, courseModel);
						} catch (Exception ex) {
							sendMsgToHandler(handler, failMsg);
							BaseApi.resolveException(ex, this.getRequestURI().toString(), "GetGreatCourseDetail", false);
						}
					} else {
						sendMsgToHandler(handler, failMsg, response.getMsg());
					}
				} else {
					sendMsgToHandler(handler, failMsg);
				}
			}

			@Override
			public void onFailure() {
				sendMsgToHandler(handler, failMsg);
			}
		};
		AsyncWebClient.get(mContext, apiUrl, params, responseHandler);
	}

    /**
     * Sends the teacher's reply to a course comment by POST. The parameters start from
     * generateRequestParams() rather than an empty RequestParams.
     */
    public void evaluateCourse(int commentId, String response, String responseTags,final Handler handler, final int successMsg, final int failMsg){
        RequestParams params = generateRequestParams();
        params.put("comment_id", commentId);
        params.put("response_content", response);
        // When responseTags is null or empty the "response_tags" key is left out entirely, instead
        // of being sent with an empty value.
        if(!TextUtils.isEmpty(responseTags))
        {
        params.put("response_tags", responseTags);
        }
        String apiUrl = "http://api.example/api/app/teacher/response_course_comment/";
        CommonResponseHandler responseHandler = new CommonResponseHandler("Evaluate Course", true) {
            @Override
            public void onSuccess(CommonResponse response) {
                // Whether successMsg or failMsg is sent is decided by resolveNormalReturnResult,
                // the same helper the other write calls use.
                resolveNormalReturnResult(response, handler, successMsg, failMsg);
            }

            @Override
            public void onFailure() {
                sendMsgToHandler(handler, failMsg);
            }
        };
        AsyncWebClient.post(mContext, apiUrl, params, responseHandler);
    }

	public void setCourseFinished(int courseType, int courseId, final Handler handler, final int successMsg, final int failMsg){
		RequestParams params = generateRequestParams();
		// Here the ids are put as strings, while most other methods put int values.
		params.put("course_type", String.valueOf(courseType));
        params.put("course_id", String.valueOf(courseId));
		String apiUrl = "http://api.example/api/app/teacher/set_course_finished/";
		CommonResponseHandler responseHandler = new CommonResponseHandler("Finish Course", true) {
			@Override
			public void onSuccess(CommonResponse response) {
				resolveNormalReturnResult(response, handler, successMsg, failMsg);
			}

			@Override
			public void onFailure() {
				sendMsgToHandler(handler, failMsg);
			}
		};
		AsyncWebClient.get(mContext, apiUrl, params, responseHandler);
	}

    /**
     * Overload where the caller supplies its own response handler. No Handler messages are sent,
     * so the caller owns all result handling.
     */
    public void setCourseFinished(int courseType, int courseId, CommonResponseHandler responseHandler){
        RequestParams params = generateRequestParams();
        params.put("course_type", String.valueOf(courseType));
        params.put("course_id", String.valueOf(courseId));
        String apiUrl = "http://api.example/api/app/teacher/set_course_finished/";
        AsyncWebClient.get(mContext, apiUrl, params, responseHandler);
    }

    /**
     * Sends one of four outcomes: successMsg with the list, emptyMsg when parsing works but yields
     * no items, failMsg with the server message, or plain failMsg.
     */
    public void getCourseList(final Handler handler, final int successMsg, final int emptyMsg, final int failMsg){
        RequestParams params = new RequestParams();
        String apiUrl = "http://api.example/api/app/teacher/my_goods_list/";
        CommonResponseHandler responseHandler = new CommonResponseHandler("GetCourseList", true) {
            @Override
            public void onSuccess(CommonResponse response) {
                if (response != null) {
                    if (response.isSucceed()) {
                        try {
                            JSONObject detailJsonObj = JSONUtil.toJSONObject(response.getData());
                            List<CourseModel> courseList = new ArrayList<CourseModel>();
                            JSONArray courseJsonArr = detailJsonObj.getJSONArray("goods_list");
                            JSONObject courseJsonObj;
                            CourseModel mCourseModel;
                            // If "goods_list" is absent, courseJsonArr is null and size() throws.
                            // The catch below then turns this into failMsg, not emptyMsg.
                            int courseListLength = courseJsonArr.size();
                            for(int i = 0; i < courseListLength; i++) {
                                courseJsonObj = courseJsonArr.getJSONObject(i);
                                mCourseModel = new CourseModel();

                                // Fields are remapped: "goods_id" becomes the course id, "label"
                                // the title, "price_str" the description, "img_url" the image and
                                // "link" the target URL.
                                mCourseModel.setCourseId(courseJsonObj.getIntValue("goods_id"));
                                mCourseModel.setTitle(courseJsonObj.getString("label"));
                                mCourseModel.setDesc(courseJsonObj.getString("price_str"));
                                mCourseModel.setImageUrl(courseJsonObj.getString("img_url"));
                                mCourseModel.setTargetUrl(courseJsonObj.getString("link"));
                                courseList.add(mCourseModel);
                            }

                            // For example, a goods_list of 3 entries sends successMsg with 3
                            // models, while [] sends emptyMsg.
                            if(courseList.size() > 0) {
                                sendMsgToHandler(handler, successMsg, courseList);
                                return;
                            } else {
                                sendMsgToHandler(handler, emptyMsg);
                            }
                        } catch (Exception ex) {
                            // Parse errors here only send failMsg; unlike the detail fetches, they
                            // are not passed to resolveException.
                            sendMsgToHandler(handler, failMsg);
                        }
                    } else {
                        sendMsgToHandler(handler, failMsg, response.getMsg());
                    }
                } else {
                    sendMsgToHandler(handler, failMsg);
                }
            }

            @Override
            public void onFailure() {
                sendMsgToHandler(handler, failMsg);
            }
        };
        AsyncWebClient.get(mContext, apiUrl, params, responseHandler);
    }

	/**
	 * Fetches one order, using orderId as "shopping_id". Parsing is delegated to
	 * PojoParser.parseShoppingDetail, and the result is sent with successMsg.
	 */
	public void getOrderDetail(int orderId, final Handler handler, final int successMsg, final int failMsg){
		RequestParams params = new RequestParams();
		params.put("shopping_id", orderId);
		String apiUrl = "http://api.example/api/app/teacher/shopping_detail/";
		CommonResponseHandler responseHandler = new CommonResponseHandler("GetCourseDetail", true) {
			@Override
			public void onSuccess(CommonResponse response) {
				if (response != null) {
					if (response.isSucceed()) {
						ShoppingDetail shoppingDetail = PojoParser.parseShoppingDetail(response.getData());
						sendMsgToHandler(handler, successMsg, shoppingDetail);
					} else {
						sendMsgToHandler(handler, failMsg, response.getMsg());
					}
				} else {
					sendMsgToHandler(handler, failMsg);
				}
			}

			@Override
			public void onFailure() {
				sendMsgToHandler(handler, failMsg);
			}
		};
		AsyncWebClient.get(mContext, apiUrl, params, responseHandler);
	}

	/**
	 * Sends a reply to an order comment over GET, and resolveNormalReturnResult picks the result
	 * message.
	 */
	public void respondOrderComment(int shoppingCommentId, String commentRespondContent, final Handler handler, final int successMsg, final int failMsg){
		RequestParams params = new RequestParams();
		params.put("shopping_comment_id", shoppingCommentId);
		params.put("response_content", commentRespondContent);
		String apiUrl = "http://api.example/api/app/teacher/response_shopping_comment/";
		CommonResponseHandler responseHandler = new CommonResponseHandler("RespondOrderComment", true) {
			@Override
			public void onSuccess(CommonResponse response) {
				resolveNormalReturnResult(response, handler, successMsg, failMsg);
			}

			@Override
			public void onFailure() {
				sendMsgToHandler(handler, failMsg);
			}
		};
		AsyncWebClient.get(mContext, apiUrl, params, responseHandler);
	}

    /**
     *
     * @param id    if isAdd,the id is shoppingId,or else lessonId
     */
    public void addOrUpdateCourse(boolean isAdd, int id, String scheduleTime, int scheduleLength, final Handler handler, final int successMsg, final int failMsg){
        RequestParams params = new RequestParams();
        // isAdd chooses both the id key and op_type. For example, isAdd=true with id=12 sends
        // shopping_id=12 and op_type=add, while false sends lesson_id=12 and op_type=update.
        // start_time and time_length are sent in both cases.
        if(isAdd) {
            params.put("shopping_id", id);
            params.put("op_type", "add");
        } else {
            params.put("lesson_id", id);
            params.put("op_type", "update");
        }
        params.put("start_time", scheduleTime);
        params.put("time_length", scheduleLength);
        String apiUrl = "http://api.example/api/app/teacher/add_or_update_lesson/";
         CommonResponseHandler responseHandler = new CommonResponseHandler("AddOrUpdateCourse", true) {
             @Override
             public void onSuccess(CommonResponse response) {
                 resolveNormalReturnResult(response, handler, successMsg, failMsg);
             }

             @Override
             public void onFailure() {
                 sendMsgToHandler(handler, failMsg);
             }
         };
         AsyncWebClient.get(mContext, apiUrl, params, responseHandler);

    }

    /**
     * courseId is sent as "lesson_id" by POST, and the result comes back through
     * resolveNormalReturnResult.
     */
    public void courseCall(int courseId, final Handler handler, final int successMsg, final int failMsg){
        RequestParams params = new RequestParams();
        params.put("lesson_id", courseId);
        String apiUrl = "http://api.example/api/app/teacher/lesson_call/";
        CommonResponseHandler responseHandler = new CommonResponseHandler("CallForCourse", true) {
            @Override
            public void onSuccess(CommonResponse response) {
                resolveNormalReturnResult(response, handler, successMsg, failMsg);
            }

            @Override
            public void onFailure() {
                sendMsgToHandler(handler, failMsg);
            }
        };
        AsyncWebClient.post(mContext, apiUrl, params, responseHandler);
    }

}
