/*
 * Gson-mapped holder for one push button's actions: a list of background actions read from
 * "bgActions" and a single foreground action read from "fgAction". Both fields carry @Expose, so
 * they are included when Gson is set to honour that annotation.
 */
package com.melrerel.internal.push.buttons;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class Button implements Serializable {

    @SerializedName("bgActions")
    @Expose
    private List<BgAction> bgActions = null;
    @SerializedName("fgAction")
    @Expose
    private FgAction fgAction;

    public List<BgAction> getBgActions() {
        return bgActions;
    }

    public void setBgActions(List<BgAction> bgActions) {
        this.bgActions = bgActions;
    }

    public FgAction getFgAction() {
        return fgAction;
    }

    public void setFgAction(FgAction fgAction) {
        this.fgAction = fgAction;
    }


    @Override
    public String toString() {
        // A missing action list prints as "null" instead of calling toArray on a null list. Each
        // element prints through its own toString.
        return "Button{" +
                "bgActions=" + (bgActions != null ? Arrays.toString(bgActions.toArray()) : "null") +
                ", fgAction=" + fgAction +
                '}';
    }
}
