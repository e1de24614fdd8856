/*
 * Builds request URLs for the main API host and hands each one to JsonInvoke.asyncInvoke, so each
 * method returns at once and its result reaches the caller only through the OnResultListener. Each
 * method appends a fixed endpoint path to serverUrl. Where it has parameters, it also adds a query
 * string, made either by JsonInvoke.keyValues from alternating name and value arguments or by
 * plain string concatenation. Every call uses HttpMethod.Get, including those that add, change or
 * remove data, so the arguments given here travel in the URL. The only header passed here is
 * unbindDevice's token. The class keeps no state besides serverUrl, so its methods can be called
 * in any order.
 */
package com.ixvabex.imoce.api;

import android.content.Context;

import com.valrivio.common.utils.DateUtil;
import com.ixvabex.imoce.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;

public class Service {

    /**
     * Prefix for every endpoint below; each path starts with a slash and is appended directly, so
     * this value must not end with one or the URLs would contain a double slash.
     */
    private static String serverUrl = "https://api.example";

    /**
     * Takes no arguments, so the request carries nothing beyond what asyncInvoke itself adds.
     */
    public static void isCertify(Context context, JsonInvoke.OnResultListener callback) {
        String url = serverUrl + "/user/tech/isCertify";
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, url, callback);
    }

    public static void bindDevice(String channelId, Context context, JsonInvoke.OnResultListener callback) {
        // deviceType is fixed at 3, the same value the login calls in User send.
        String query = JsonInvoke.keyValues("channelId", channelId, "deviceType", 3);
        String url = serverUrl + "/user/saveDevice?" + query;
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, url, callback);
    }

    /**
     * The only method here that passes an explicit header map, through the six-argument
     * asyncInvoke overload with null in the fourth position.
     */
    public static void unbindDevice(String channelId, Context context, JsonInvoke.OnResultListener callback) {
        String query = JsonInvoke.keyValues("channelId", channelId);
        String url = serverUrl + "/user/removeDevice?" + query;
        // The token is taken now: logout clears it right after this call, before the request runs.
        Map<String, String> header = Collections.singletonMap("token", Application.getUserToken(context));
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, url, null, header, callback);
    }

    public static void homeBanner(Context context, JsonInvoke.OnResultListener callback) {
        String url = serverUrl + "/Service/banner";
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, url, callback);
    }

    public static void brandList(Context context, JsonInvoke.OnResultListener callback) {
        String url = serverUrl + "/Service/brand/list";
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, url, callback);
    }

    /**
     * The brand id is concatenated straight onto the path rather than going through keyValues,
     * e.g. brand 7 gives brandId=7.
     */
    public static void modelList(int brand, Context context, JsonInvoke.OnResultListener callback) {
        String url = serverUrl + "/Service/brand/cars?brandId=" + brand;
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, url, callback);
    }

    /**
     * A code of 0 means no parent filter and sends only level 1; any other code, e.g. 110, also
     * sends parent 110. The tag is forwarded to asyncInvoke unchanged.
     */
    public static void areaList(int code, Object tag, Context context, JsonInvoke.OnResultListener callback) {
        String query;
        if (code == 0) {
            query = JsonInvoke.keyValues("level", 1);
        } else {
            query = JsonInvoke.keyValues("level", 1, "parent", code);
        }
        String url = serverUrl + "/Service/area/list?" + query;
        JsonInvoke.asyncInvoke(context, tag, JsonInvoke.HttpMethod.Get, url, callback);
    }

    /**
     * Shares the add endpoint with questionAppend, using type new. The title is always sent as an
     * empty string, and the JSONArray object itself goes to keyValues, whereas certify passes the
     * array's toString() text.
     */
    public static void addQuestion(String content, ArrayList<String> imgs, int brandId, int carId, String carName, Context context, JsonInvoke.OnResultListener callback) {
        JSONArray array = new JSONArray();

        // If imgs is null, the loop's NullPointerException is caught and printed here, so the
        // question is still sent, with an empty image array.
        try {
            for (String im : imgs) {
                array.put(im);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String query = JsonInvoke.keyValues("type", "new", "title", "",
                "content", content, "imgs", array, "brandId", brandId, "carId", carId, "carName", carName);
        String url = serverUrl + "/user/question/add?" + query;
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, url, callback);
    }

    /**
     * The caller picks the page size here, while techTakeinQuestions hits the same endpoint with
     * pageSize fixed at 10.
     */
    public static void myQuestions(int page, int pageSize, Context context, JsonInvoke.OnResultListener callback) {
        String url = serverUrl + "/user/question/my?pageSize=" + pageSize + "&pageNum=" + page;
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, url, callback);
    }

    public static void hotQuestions(Context context, JsonInvoke.OnResultListener callback) {
        String url = serverUrl + "/Service/question/hot";
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, url, callback);
    }

    public static void allQuestions(int page, Context context, JsonInvoke.OnResultListener callback) {
        // The page size is fixed at 10, and pageNum is passed through unchecked, so the first page
        // is whatever number the server treats as first.
        String url = serverUrl + "/Service/question/list?pageSize=10&pageNum=" + page;
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, url, callback);
    }

    public static void questionDetail(int qid, Context context, JsonInvoke.OnResultListener callback) {
        String url = serverUrl + "/Service/question/detail?questionId=" + qid;
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, url, callback);
    }

    public static void questionAnswers(int questionId, int pageNum, Context context, JsonInvoke.OnResultListener callback) {
        String query = JsonInvoke.keyValues("questionId", questionId, "pageSize", 10, "pageNum", pageNum);
        String url = serverUrl + "/Service/question/answers?" + query;
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, url, callback);
    }

    /**
     * Reuses the add endpoint of addQuestion, but with type supplement and id naming the existing
     * question, so the content goes out under the supplement parameter.
     */
    public static void questionAppend(int questionId, String content, Context context, JsonInvoke.OnResultListener callback) {
        String query = JsonInvoke.keyValues("id", questionId, "type", "supplement", "supplement", content);
        String url = serverUrl + "/user/question/add?" + query;
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, url, callback);
    }

    public static void sendMessage(int questionId, int answerId, String content, Context context, JsonInvoke.OnResultListener callback) {
        String query = JsonInvoke.keyValues("questionId", questionId, "answerId", answerId, "content", content);
        String url = serverUrl + "/user/question/answer?" + query;
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, url, callback);
    }

    /**
     * The questionId and answerId pair picks one answer's conversation; pages are fixed at 10
     * entries.
     */
    public static void questionMessage(int questionId, int answerId, int pageNum, Context context, JsonInvoke.OnResultListener callback) {
        String query = JsonInvoke.keyValues("questionId", questionId, "answerId", answerId, "pageSize", 10, "pageNum", pageNum);
        String url = serverUrl + "/Service/question/chats?" + query;
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, url, callback);
    }

    /**
     * Same pair as questionMessage but with no paging; afterTime is sent unchanged under the name
     * time.
     */
    public static void questionNewMessage(int questionId, int answerId, long afterTime, Context context, JsonInvoke.OnResultListener callback) {
        String query = JsonInvoke.keyValues("questionId", questionId, "answerId", answerId, "time", afterTime);
        String url = serverUrl + "/Service/question/new?" + query;
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, url, callback);
    }

    /**
     * Accepts a single answer by its id, together with a rate and text; the question id is not
     * sent.
     */
    public static void adoptAnswer(int answerId, int rate, String content, Context context, JsonInvoke.OnResultListener callback) {
        String query = JsonInvoke.keyValues("answerId", answerId, "rate", rate, "content", content);
        String url = serverUrl + "/user/question/accept?" + query;
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, url, callback);
    }

    /**
     * Overloads of updateUserInfo are told apart only by argument types, so passing an int where a
     * String is expected picks a different set of fields. Gender is zero-padded to two digits: 1
     * becomes 01, 12 stays 12, and -1 gives -1.
     */
    public static void updateUserInfo(String nickname, int gender, int areaId, String areaName, Context context, JsonInvoke.OnResultListener callback) {
        String query = JsonInvoke.keyValues("nickname", nickname, "gender", String.format("%02d", gender), "areaId", areaId, "areaName", areaName);
        String url = serverUrl + "/user/modifyInfo?" + query;
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, url, callback);
    }

    /**
     * key is used as the parameter name exactly as given, so it has to be one the modifyInfo
     * endpoint accepts; value goes to keyValues as a plain Object.
     */
    public static void updateUserInfo(String key, Object value, Context context, JsonInvoke.OnResultListener callback) {
        String query = JsonInvoke.keyValues(key, value);
        String url = serverUrl + "/user/modifyInfo?" + query;
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, url, callback);
    }

    /**
     * Sends only the area fields, leaving the other profile fields out of the request.
     */
    public static void updateUserInfo(int areaId, String areaName, Context context, JsonInvoke.OnResultListener callback) {
        String query = JsonInvoke.keyValues("areaId", areaId, "areaName", areaName);
        String url = serverUrl + "/user/modifyInfo?" + query;
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, url, callback);
    }

    public static void updateUserInfo(int typeId, int areaId, String areaName, Context context, JsonInvoke.OnResultListener callback) {
        // typeId is padded the same way as gender, so 3 is sent as 03.
        String query = JsonInvoke.keyValues("type", String.format("%02d", typeId), "areaId", areaId, "areaName", areaName);
        String url = serverUrl + "/user/modifyInfo?" + query;
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, url, callback);
    }

    public static void updateUserInfo(int stationId, String stationName, String stationAddr, Context context, JsonInvoke.OnResultListener callback) {
        // The parameter names say station, but the fields sent are storeId, storeName and
        // storeAddress.
        String query = JsonInvoke.keyValues("storeId", stationId, "storeName", stationName, "storeAddress", stationAddr);
        String url = serverUrl + "/user/modifyInfo?" + query;
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, url, callback);
    }

    public static void userInfo(Context context, JsonInvoke.OnResultListener callback) {
        String url = serverUrl + "/user/info";
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, url, callback);
    }

    public static void userTech(Context context, JsonInvoke.OnResultListener callback) {
        String url = serverUrl + "/user/tech/certifyDetail";
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, url, callback);
    }

    public static void myModels(Context context, JsonInvoke.OnResultListener callback) {
        String url = serverUrl + "/user/car/my";
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, url, callback);
    }

    public static void addMyModel(int brandId, String brandName, int modelId, String modelName, String brandImg, Context context, JsonInvoke.OnResultListener callback) {
        // Shares /user/car/add with addMyBrand, which sends the same brand fields but without
        // carId and carName.
        String query = JsonInvoke.keyValues("brandId", brandId, "brandName", brandName, "carId", modelId, "carName", modelName, "brandImg", brandImg);
        String url = serverUrl + "/user/car/add?" + query;
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, url, callback);
    }

    public static void setMyDefaultModel(int car_id, Context context, JsonInvoke.OnResultListener callback) {
        // The id is concatenated directly onto the query, so it is the saved entry's id, not a
        // brand or model id.
        String url = serverUrl + "/user/car/update?id=" + car_id;
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, url, callback);
    }

    public static void delMyModel(int car_id, Context context, JsonInvoke.OnResultListener callback) {
        String url = serverUrl + "/user/car/del?id=" + car_id;
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, url, callback);
    }

    public static void addMyBrand(int brandId, String brandName, String brandImg, Context context, JsonInvoke.OnResultListener callback) {
        String query = JsonInvoke.keyValues("brandId", brandId, "brandName", brandName, "brandImg", brandImg);
        String url = serverUrl + "/user/car/add?" + query;
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, url, callback);
    }

    public static void delMyBrand(int car_id, Context context, JsonInvoke.OnResultListener callback) {
        // Sends exactly the same request as delMyModel, the id on /user/car/del.
        String url = serverUrl + "/user/car/del?id=" + car_id;
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, url, callback);
    }

    public static void feedback(String content, Context context, JsonInvoke.OnResultListener callback) {
        // The content is the only field sent; empty text is not checked before the request.
        String query = JsonInvoke.keyValues("content", content);
        String url = serverUrl + "/user/suggest?" + query;
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, url, callback);
    }

    public static void techList(int page, int areaId, boolean with_score, int typeId, Context context, JsonInvoke.OnResultListener callback) {
        // A negative typeId leaves type as an empty string, while 0 or more is zero-padded, e.g. 5
        // gives 05.
        String typeStr = "";
        if (typeId >= 0) {
            typeStr = String.format("%02d", typeId);
        }
        // with_score picks the score sort, otherwise count_answer; rule is always desc and pages
        // hold 20 entries.
        String query = JsonInvoke.keyValues("type", typeStr, "sort", with_score ? "score" : "count_answer",
                "rule", "desc", "areaId", areaId, "pageSize", 20, "pageNum", page);
        String url = serverUrl + "/Service/tech/list?" + query;
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, url, callback);
    }

    public static void techDetail(int engineerId, Context context, JsonInvoke.OnResultListener callback) {
        String query = JsonInvoke.keyValues("id", engineerId);
        String url = serverUrl + "/Service/tech/detail?" + query;
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, url, callback);
    }

    /**
     * specialImg carries the list as JSON text, e.g. two image strings become a two-element array.
     * An empty list leaves it empty, and a null list throws inside the try, is printed, and the
     * request still goes out with specialImg empty.
     */
    public static void certify(String realname, String idcard, String cardImg, ArrayList<String> specialImgs, Context context, JsonInvoke.OnResultListener callback) {
        String specialImgStr = "";
        try {
            if (specialImgs.size() > 0) {
                JSONArray array = new JSONArray();
                for (String img : specialImgs) {
                    array.put(img);
                }
                specialImgStr = array.toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String query = JsonInvoke.keyValues("realname", realname, "idCard", idcard, "cardImg", cardImg, "specialImg", specialImgStr);
        String url = serverUrl + "/user/tech/certify?" + query;
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, url, callback);
    }


    public static void stationList(double lng, double lat, int page, int areaId, String keyword, Context context, JsonInvoke.OnResultListener callback) {
        // keyword is sent under the name type; pages hold 10 stations.
        String query = JsonInvoke.keyValues("longitude", lng, "latitude", lat, "type", keyword, "areaId", areaId, "pageSize", 10, "pageNum", page);
        String url = serverUrl + "/Service/store/list?" + query;
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, url, callback);
    }

    /**
     * The box is built from separate edges: the upper-left corner is (left, up), the lower-right
     * is (right, down), and lng and lat are sent beside them. Here tag is the last parameter, but
     * it moves to second place in asyncInvoke.
     */
    public static void stationInMap(double left, double down, double right, double up, double lng, double lat, Context context, JsonInvoke.OnResultListener callback, Object tag) {
        String query = JsonInvoke.keyValues("upperLeftLongitude", left, "upperLeftLatitude", up, "lowerRightLongitude", right, "lowerRightLatitude", down, "longitude", lng, "latitude", lat);
        String url = serverUrl + "/Service/store/box?" + query;
        JsonInvoke.asyncInvoke(context, tag, JsonInvoke.HttpMethod.Get, url, callback);
    }

    public static void stationDetail(int stationId, Context context, JsonInvoke.OnResultListener callback) {
        String query = JsonInvoke.keyValues("id", stationId);
        String url = serverUrl + "/Service/store/detail?" + query;
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, url, callback);
    }

    public static void techSuggestQuestions(int page, Context context, JsonInvoke.OnResultListener callback, Object tag) {
        // The cutoff is recomputed on every call from DateUtil.beginOfDay on the current Date,
        // taken as epoch milliseconds by getTime(). A page fetched before the day changes and one
        // fetched after it therefore use different cutoffs.
        long today = DateUtil.beginOfDay(new Date()).getTime();
        String query = JsonInvoke.keyValues("status", "T", "lastTime", today, "pageSize", 10, "pageNum", page);
        String url = serverUrl + "/user/tech/question?" + query;
        JsonInvoke.asyncInvoke(context, tag, JsonInvoke.HttpMethod.Get, url, callback);
    }

    public static void techNewestQuestions(int page, Context context, JsonInvoke.OnResultListener callback, Object tag) {
        // Same endpoint as techSuggestQuestions but without lastTime; techFinishedQuestions
        // differs only in sending status F.
        String query = JsonInvoke.keyValues("status", "T", "pageSize", 10, "pageNum", page);
        String url = serverUrl + "/user/tech/question?" + query;
        JsonInvoke.asyncInvoke(context, tag, JsonInvoke.HttpMethod.Get, url, callback);
    }

    public static void techFinishedQuestions(int page, Context context, JsonInvoke.OnResultListener callback, Object tag) {
        String query = JsonInvoke.keyValues("status", "F", "pageSize", 10, "pageNum", page);
        String url = serverUrl + "/user/tech/question?" + query;
        JsonInvoke.asyncInvoke(context, tag, JsonInvoke.HttpMethod.Get, url, callback);
    }

    public static void techAllQuestions(int page, Context context, JsonInvoke.OnResultListener callback, Object tag) {
        // Sends no status at all, so this request is not narrowed by the T or F filter of the two
        // calls above.
        String query = JsonInvoke.keyValues("pageSize", 10, "pageNum", page);
        String url = serverUrl + "/user/tech/question?" + query;
        JsonInvoke.asyncInvoke(context, tag, JsonInvoke.HttpMethod.Get, url, callback);
    }

    public static void techTakeinQuestions(int page, Context context, JsonInvoke.OnResultListener callback, Object tag) {
        // Same request as myQuestions with pageSize 10, plus a tag for asyncInvoke.
        String query = JsonInvoke.keyValues("pageSize", 10, "pageNum", page);
        String url = serverUrl + "/user/question/my?" + query;
        JsonInvoke.asyncInvoke(context, tag, JsonInvoke.HttpMethod.Get, url, callback);
    }

    public static void techTakeinPendingQuestions(int page, Context context, JsonInvoke.OnResultListener callback, Object tag) {
        // Narrows the list by questionAccept F; the next method sends T, and
        // techTakeinAdoptedQuestions also adds answerAccept T.
        String query = JsonInvoke.keyValues("questionAccept", "F", "pageSize", 10, "pageNum", page);
        String url = serverUrl + "/user/question/my?" + query;
        JsonInvoke.asyncInvoke(context, tag, JsonInvoke.HttpMethod.Get, url, callback);
    }

    public static void techTakeinFinishedQuestions(int page, Context context, JsonInvoke.OnResultListener callback, Object tag) {
        String query = JsonInvoke.keyValues("questionAccept", "T", "pageSize", 10, "pageNum", page);
        String url = serverUrl + "/user/question/my?" + query;
        JsonInvoke.asyncInvoke(context, tag, JsonInvoke.HttpMethod.Get, url, callback);
    }

    public static void techTakeinAdoptedQuestions(int page, Context context, JsonInvoke.OnResultListener callback, Object tag) {
        String query = JsonInvoke.keyValues("answerAccept", "T", "questionAccept", "T", "pageSize", 10, "pageNum", page);
        String url = serverUrl + "/user/question/my?" + query;
        JsonInvoke.asyncInvoke(context, tag, JsonInvoke.HttpMethod.Get, url, callback);
    }

    /**
     * Pages hold 10 messages; hasUnread takes no paging and asks the separate unread endpoint.
     */
    public static void unreadMessage(int page, Context context, JsonInvoke.OnResultListener callback) {
        String query = JsonInvoke.keyValues("pageSize", 10, "pageNum", page);
        String url = serverUrl + "/user/message/latest?" + query;
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, url, callback);
    }

    public static void setRead(int questionId, int answerId, Context context, JsonInvoke.OnResultListener callback) {
        // Marks messages by the same questionId and answerId pair that questionMessage uses to
        // fetch them.
        String query = JsonInvoke.keyValues("questionId", questionId, "answerId", answerId);
        String url = serverUrl + "/user/message/isread?" + query;
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, url, callback);
    }

    public static void hasUnread(Context context, JsonInvoke.OnResultListener callback) {
        String url = serverUrl + "/user/message/unread";
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, url, callback);
    }

}
