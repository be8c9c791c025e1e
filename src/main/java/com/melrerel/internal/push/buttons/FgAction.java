/*
 * Gson-mapped foreground action of a push button, where at most one of six string fields is
 * expected to name what the tap does. The three lookup methods share one priority order: url, aid,
 * vc, inbox, url_internal, dpl. The first non-null field in that order wins. getAction gives the
 * winner as a one-entry map. getOneAction gives its value and getInternalUriType its JSON key, so
 * those two together describe the same choice as getAction.
 */
package com.melrerel.internal.push.buttons;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;

public class FgAction implements Serializable {

    @SerializedName("apx_url")
    @Expose
    private String apxUrl = null;
    @SerializedName("apx_aid")
    @Expose
    private String apxAid = null;
    @SerializedName("apx_vc")
    @Expose
    private String apxVc = null;
    @SerializedName("apx_inbox")
    @Expose
    private String apxInbox = null;
    @SerializedName("apx_url_internal")
    @Expose
    private String apxUrlInternal = null;
    @SerializedName("apx_dpl")
    @Expose
    private String apxDpl = null;
    /**
     * Read and printed by toString, but it plays no part in the priority order used by the three
     * lookup methods.
     */
    @SerializedName("apx_destroy_push")
    @Expose
    private String apxDestroyPush = null;


    /**
     * The map holds at most one entry, keyed by the JSON name of the first non-null field in
     * priority order. For example, with apxAid = "x" and apxDpl = "y" it returns {"apx_aid": "x"},
     * because the aid check returns before dpl is reached.
     */
    public HashMap<String, String> getAction() {
        HashMap<String, String> map = new HashMap<>();
        if(apxUrl != null){
            map.put("apx_url", apxUrl);
            return map;
        }
        if(apxAid != null){
            map.put("apx_aid", apxAid);
            return map;
        }
        if(apxVc != null){
            map.put("apx_vc", apxVc);
            return map;
        }
        if(apxInbox != null){
            map.put("apx_inbox", apxInbox);
            return map;
        }
        if(apxUrlInternal != null){
            map.put("apx_url_internal", apxUrlInternal);
            return map;
        }
        if(apxDpl != null){
            map.put("apx_dpl", apxDpl);
            return map;
        }
        // With none of the six fields set, the result is an empty map, not null. This differs from
        // the other two lookups, which fall back to "push_destroy".
        return map;
    }


    /**
     * Walks the same priority order as getAction but returns the bare value. An empty string still
     * counts as set, since only null is skipped.
     */
    public String getOneAction() {
        if(apxUrl != null){
            return apxUrl;
        }else{
          if(apxAid != null){
            return apxAid;
          }else{
            if(apxVc != null){
              return apxVc;
            }else{
                if(apxInbox != null){
                  return apxInbox;
                }else{
                  if(apxUrlInternal != null){
                    return apxUrlInternal;
                  }else{
                    if(apxDpl != null){
                      return apxDpl;
                    }else{
                      // Fallback when every checked field is null. It matches the fallback of
                      // getInternalUriType, so a caller pairing the two sees "push_destroy" for
                      // both.
                      return "push_destroy";
                    }
                  }
                }
            }
          }
        }
    }


    /**
     * Returns the JSON key of the field that getOneAction would return, checked in the identical
     * order. Any reordering must be made in both methods, and in getAction, to keep keys and
     * values paired.
     */
    public String getInternalUriType() {
        if(apxUrl != null){
            return "apx_url";
        }else{
          if(apxAid != null){
            return "apx_aid";
          }else{
            if(apxVc != null){
              return "apx_vc";
            }else{
                if(apxInbox != null){
                  return "apx_inbox";
                }else{
                  if(apxUrlInternal != null){
                    return "apx_url_internal";
                  }else{
                    if(apxDpl != null){
                      return "apx_dpl";
                    }else{
                      return "push_destroy";
                    }
                  }
                }
            }
          }
        }
    }


    public String getApxInbox() {
        return apxInbox;
    }

    public void setApxInbox(String apxInbox) {
        this.apxInbox = apxInbox;
    }


    public String getApxUrlInternal() {
        return apxUrlInternal;
    }

    public void setApxUrlInternal(String apxUrlInternal) {
        this.apxUrlInternal = apxUrlInternal;
    }

    public String getApxDpl() {
        return apxDpl;
    }

    public void setApxDpl(String apxDpl) {
        this.apxDpl = apxDpl;
    }



    public String getApxUrl() {
        return apxUrl;
    }

    public void setApxUrl(String apxUrl) {
        this.apxUrl = apxUrl;
    }

    public String getApxAid() {
        return apxAid;
    }

    public void setApxAid(String apxAid) {
        this.apxAid = apxAid;
    }

    public String getApxVc() {
        return apxVc;
    }

    public void setApxVc(String apxVc) {
        this.apxVc = apxVc;
    }

    @Override
    public String toString() {
        return "FgAction{" +
                "apxUrl='" + apxUrl + '\'' +
                ", apxAid='" + apxAid + '\'' +
                ", apxVc='" + apxVc + '\'' +
                ", apxInbox='" + apxInbox + '\'' +
                ", apxUrlInternal='" + apxUrlInternal + '\'' +
                ", apxDpl='" + apxDpl + '\'' +
                ", apxDestroyPush='" + apxDestroyPush + '\'' +
                '}';
    }
}
