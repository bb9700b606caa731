/*
 * Records an opened item in the local history database and, for files, reports it to the server as
 * a recent item. addData inserts a row only when HistoryDB.check reports none for that id and
 * type. For type "file" it then builds a sendRecent JSON request and sends it through
 * SmartConnection, whose callbacks ignore the reply.
 */
package com.brinotra.forshared.utils;

import android.content.Context;

import com.brinotra.forshared.db.HistoryDB;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryUtils {

    private final Context context;
    private final HistoryDB historyDB;

    public HistoryUtils(Context current) {

        context = current;
        historyDB = new HistoryDB(context);

    }

    public void addData(String id, String type, String name, String thumb, String info, String icon) {

        if (!historyDB.check(id, type)) historyDB.add(id, type, name, thumb, info, icon);

        // StringUtils.equals accepts null, so a null type simply skips the send, and the send
        // happens even when the row already existed.
        if (StringUtils.equals(type, "file")) {

            JSONObject jsonObject = new JSONObject();
            try {

                jsonObject.put("action", "sendRecent");
                jsonObject.put("id", id);
                jsonObject.put("name", name);
                jsonObject.put("thumb", thumb);
                jsonObject.put("info", info);
                jsonObject.put("icon", icon);

                SmartConnection smartConnection = new SmartConnection(context, jsonObject.toString(), new SmartConnection.SmartResponse() {

                    @Override
                    public void onConnectionStart() {
                    }

                    @Override
                    public void onConnectionFinish(JSONObject jsonObject) {
                    }

                });
                smartConnection.execute();

            } catch (JSONException ignored) {
            }

        }

    }

}
