/*
 * Parses the point-info response into the base result code and message plus the integer under
 * Riyoukanou_Point. A null body or any JSON error gives null, and otherwise absent keys keep their
 * defaults. It follows the same pattern as the token parser.
 */
package com.mv.tokai.memberregister.api;

import com.lv.imanara.core.base.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPointEntity extends BaseEntity {
    private static final String RIYOUKANOU_POINT = "Riyoukanou_Point";

    private int riyoukanouPoint;

    private void setRiyoukanouPoint(int eRiyoukanouPoint) {
        this.riyoukanouPoint = eRiyoukanouPoint;
    }

    public int getRiyoukanouPoint() {
        return riyoukanouPoint;
    }

    /**
     * Parses JSON into an entity.
     *
     * @param json json
     * @return GetPointEntity instance
     */
    public static GetPointEntity parseGetPointEntity(String json) {
        // Stays null for a null body; callers must check before reading fields.
        GetPointEntity entity = null;
        if (json != null) {
            entity = new GetPointEntity();
            try {
                JSONObject jsonObject = new JSONObject(json);
                // This log is reached only after the text parsed as a JSON object, because the
                // constructor throws on invalid input first.
                LogUtil.d("GetPointEntity",json);
                if (!jsonObject.isNull(BaseEntity.RESULT_CODE)) {
                    entity.setResultCode(jsonObject.getInt(BaseEntity.RESULT_CODE));
                }
                if (!jsonObject.isNull(BaseEntity.MESSAGE)) {
                    entity.setMessage(jsonObject.getString(BaseEntity.MESSAGE));
                }
                // A missing or null Riyoukanou_Point leaves the count at 0, so an absent value and
                // zero points look the same.
                if (!jsonObject.isNull(RIYOUKANOU_POINT)) {
                    entity.setRiyoukanouPoint(jsonObject.getInt(RIYOUKANOU_POINT));
                }
            } catch (JSONException eE) {
                // Logs under the "CardAuthToken" tag, the same tag the token parser uses, and
                // drops the partly filled entity.
                LogUtil.e("CardAuthToken", "json parser error:" + eE.getMessage());
                entity = null;
            }
        }
        return entity;
    }

    @Override
    public String toString() {
        return "GetPointEntity{\n" +
                super.toString() + "\n" +
                "  riyoukanouPoint='" + riyoukanouPoint + "'\n" +
                '}';
    }
}
