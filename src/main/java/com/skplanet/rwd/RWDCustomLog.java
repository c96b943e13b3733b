package com.skplanet.rwd;

/**
 * RWDCustomLog holds several parameters from game for a custom log.
 */
public class RWDCustomLog {

    /**
     * Purchase outcome, set only through the IAP constructor or setIAPResult.
     */
    public static enum IAP_RESULT {
        PURCHASE,
        CALL
    }

    /**
     * Any field a constructor does not set stays null until its setter is called, and its getter
     * returns null until then.
     */
    private String mTag1;
    private String mTag2;
    private String mTag3;
    private String mTagName;
    private String mTagResult;

    private String mIAPName;
    private IAP_RESULT mIAPResult;


    /**
     * Constructor for 3rd Party Log.
     *
     * @param tag1    Start scene.
     * @param tagName Event name.
     */
    public RWDCustomLog(String tag1, String tagName) {
        // tag2, tag3, tagResult and both IAP fields stay null.
        mTag1 = tag1;
        mTagName = tagName;
    }


    /**
     * Constructor for 3rd Party Log.
     *
     * @param tag1      Start scene
     * @param tagName   Event name
     * @param tagResult Event result
     */
    public RWDCustomLog(String tag1, String tagName, String tagResult) {

        // tag2, tag3 and both IAP fields stay null.
        mTag1 = tag1;
        mTagName = tagName;
        mTagResult = tagResult;
    }

    /**
     * Constructor for Meta Branch Log
     *
     * @param tag1      Start scene
     * @param tag2      End scene
     * @param tag3      Mediated App Name
     * @param tagName   Event name
     * @param tagResult Event result
     */
    public RWDCustomLog(String tag1, String tag2, String tag3, String tagName, String tagResult) {
        // Both IAP fields stay null. A purchase entry needs the IAP constructor or the IAP
        // setters.
        mTag1 = tag1;
        mTag2 = tag2;
        mTag3 = tag3;
        mTagName = tagName;
        mTagResult = tagResult;
    }

    /**
     * Constructor for In-App Purchase(IAP) Meta Branch Custom Log
     *
     * @param fromTag   From Scene
     * @param toTag     To Scene
     * @param prodts    Mediated App Name
     * @param IAPName   In-App purchase item name
     * @param IAPResult IAPResult
     */
    public RWDCustomLog(String fromTag, String toTag, String prodts, String IAPName, IAP_RESULT IAPResult) {

        // The from, to and product values share the tag1 to tag3 fields, so getTag1 to getTag3
        // return them. tagName and tagResult stay null.
        mTag1 = fromTag;
        mTag2 = toTag;
        mTag3 = prodts;
        mIAPName = IAPName;
        mIAPResult = IAPResult;
    }

    /**
     * Sets a value of the start scene(tag1) key on Meta Branch Log.
     *
     * @param tag1 Log tag1
     */
    public void setTag1(String tag1) {
        mTag1 = tag1;
    }

    /**
     * Sets a value of the end scene(tag2) key on Meta Branch Log.
     *
     * @param tag2 Log tag2
     */
    public void setTag2(String tag2) {
        mTag2 = tag2;
    }

    /**
     * Sets a value of mediated app name(tag3) key on Meta Branch Log.
     *
     * @param tag3 Log tag3
     */
    public void setTag3(String tag3) {
        mTag3 = tag3;
    }

    /**
     * Sets a value of the event name key on Meta Branch Log.
     *
     * @param tagName Log tagName
     */
    public void setTagName(String tagName) {
        mTagName = tagName;
    }

    /**
     * Sets a value of the event result(tagResult) key on Meta Branch Log.
     *
     * @param tagResult Log tagResult
     */
    public void setTagResult(String tagResult) {
        mTagResult = tagResult;
    }

    /**
     * Sets a value of in-app purchase name  key on Meta Branch In-App Purchase Log.
     *
     * @param IAPName Meta Branch IAP name
     */
    public void setIAPName(String IAPName) {
        mIAPName = IAPName;
    }

    /**
     * Sets a value of in-app purchase result key on Meta Branch In-App Purchase Log.
     *
     * @param IAPResult Meta Branch IAP result
     */
    public void setIAPResult(IAP_RESULT IAPResult) {
        mIAPResult = IAPResult;
    }

    /**
     * Returns a value of the start scene(tag1) key on Meta Branch Log or IAP from-tag.
     *
     * @return mTag1 Log tag1
     */
    public String getTag1() {
        return mTag1;
    }

    /**
     * Returns a value of the end scene(tag2) key on Meta Branch Log or IAP to-tag.
     *
     * @return mTag2 Log tag2
     */
    public String getTag2() {
        return mTag2;
    }

    /**
     * Returns a value of mediated app name(tag3) key on Meta Branch Log or IAP product-tag.
     *
     * @return mTag3 Log tag3
     */
    public String getTag3() {
        return mTag3;
    }

    /**
     * Returns a value of the event name key on Meta Branch Log.
     *
     * @return mTagName Log tagName
     */
    public String getTagName() {
        return mTagName;
    }

    /**
     * Returns a value of the event result(tagResult) key on Meta Branch Log.
     *
     * @return mTagResult Log tagResult
     */
    public String getTagResult() {
        return mTagResult;
    }

    /**
     * Returns a value of in-app purchase name  key on Meta Branch In-App Purchase Log.
     *
     * @return mIAPName Meta Branch IAP name
     */
    public String getIAPName() {
        return mIAPName;
    }

    /**
     * Returns a value of in-app purchase result key on Meta Branch In-App Purchase Log.
     *
     * @return mIAPResult Meta Branch IAP result
     */
    public IAP_RESULT getIAPResult() {
        return mIAPResult;
    }


}
