/*
 * Holds one record of 51 text columns as mutable String properties, each with a plain getter and
 * setter. Every column starts as the empty string, so reading a column before it is set returns ""
 * rather than null. No method checks, trims, parses or relates one column to another, so whatever
 * text a caller stores comes back unchanged. If a caller passes null to a setter, the matching
 * getter returns null.
 */
package Interfaces.ConversionTable;

/**
 * Each accessor name is get or set followed by the exact upper-case field name, as in
 * getMAKAT_LINE. When a field is renamed, its two accessors must be renamed with it to keep them
 * matched.
 */
public class ConversionTable {
    private String MAKAT_LINE ;
    /**
     * Fields whose names end in _DT hold plain text here, with no date type. Any ordering or
     * arithmetic must convert them first, because String comparison puts "9" after "10".
     */
    private String START_DT ;
    private String LINE_SIGN ;
    private String WAITING_TIME ;
    private String PLANNING_DURATION ;
    /**
     * DISTANCE and the four coordinate fields below are also text. A value such as "34.78" is kept
     * exactly as given, including any spaces or a decimal comma, since nothing here parses it.
     */
    private String DISTANCE ;
    private String FROM_LONGITUDE ;
    private String FROM_LATITUDE ;
    private String TO_LONGITUDE ;
    private String TO_LATITUDE ;
    private String LUZ ;
    private String SHIELD_TYPE ;
    private String NAME ;
    private String SOURCE ;
    private String DESTINATION ;
    private String SUG_AUTO ;
    private String PURE_SHILUT ;
    private String TAG ;
    private String CHALUFA_NUM ;
    private String DIRECTION ;
    private String MOT_GROUP_ID ;
    private String MOT_GROUP_NAME ;
    private String TKUFA_KAV ;
    private String TKUFA_MASLUL ;
    private String CHALUFA_VAR ;
    private String MOT_LINE_ID ;
    private String SUB_DESTINATION ;
    private String VIA ;
    private String GREETING_MSG ;
    private String GREETING_MSG_FROM_DT ;
    private String GREETING_MSG_TO_DT ;
    private String SERVICE_TYPE ;
    private String NIHUL_ID ;
    private String NIHUL_NAME ;
    private String SUG_AUTO_NAME ;
    private String ONATIUT_ID ;
    private String LINE_TYPE_ID ;
    private String F0_CODE ;
    private String F1_CODE ;
    private String F2_CODE ;
    private String F3_CODE ;
    private String MOT_DIRECTION ;
    private String MOT_VARIATION ;
    private String MOT_NUM_VARIATION ;
    private String LINE_DETAIL_RECORD_ID ;
    private String MOT_DESTINATION ;
    private String MOT_SUB_DESTINATION ;
    private String MOT_ENG_DESTINATION ;
    private String MOT_ENG_SUB_DESTINATION ;
    private String MOT_ARB_DESTINATION ;
    private String MOT_ARB_SUB_DESTINATION ;


    /**
     * Assigns "" to every field. The order has no effect, because no assignment reads another
     * field. Without these lines each field would default to null, and a caller calling isEmpty()
     * or length() on a getter result would throw NullPointerException. A newly added field needs
     * its own line here, or it alone will start as null.
     */
    public ConversionTable() {
        this.MAKAT_LINE = "";
        this.START_DT = "";
        this.LINE_SIGN = "";
        this.WAITING_TIME = "";
        this.PLANNING_DURATION = "";
        this.DISTANCE = "";
        this.FROM_LONGITUDE = "";
        this.FROM_LATITUDE = "";
        this.TO_LONGITUDE = "";
        this.TO_LATITUDE = "";
        this.LUZ = "";
        this.SHIELD_TYPE = "";
        this.NAME = "";
        this.SOURCE = "";
        this.DESTINATION = "";
        this.SUG_AUTO = "";
        this.PURE_SHILUT = "";
        this.TAG = "";
        this.CHALUFA_NUM = "";
        this.DIRECTION = "";
        this.MOT_GROUP_ID = "";
        this.MOT_GROUP_NAME = "";
        this.TKUFA_KAV = "";
        this.TKUFA_MASLUL = "";
        this.CHALUFA_VAR = "";
        this.MOT_LINE_ID = "";
        this.SUB_DESTINATION = "";
        this.VIA = "";
        this.GREETING_MSG = "";
        this.GREETING_MSG_FROM_DT = "";
        this.GREETING_MSG_TO_DT = "";
        this.SERVICE_TYPE = "";
        this.NIHUL_ID = "";
        this.NIHUL_NAME = "";
        this.SUG_AUTO_NAME = "";
        this.ONATIUT_ID = "";
        this.LINE_TYPE_ID = "";
        this.F0_CODE = "";
        this.F1_CODE = "";
        this.F2_CODE = "";
        this.F3_CODE = "";
        this.MOT_DIRECTION = "";
        this.MOT_VARIATION = "";
        this.MOT_NUM_VARIATION = "";
        this.LINE_DETAIL_RECORD_ID = "";
        this.MOT_DESTINATION = "";
        this.MOT_SUB_DESTINATION = "";
        this.MOT_ENG_DESTINATION = "";
        this.MOT_ENG_SUB_DESTINATION = "";
        this.MOT_ARB_DESTINATION = "";
        this.MOT_ARB_SUB_DESTINATION = "";
    }

    /**
     * Returns the stored reference. Strings are immutable, so a caller cannot change the record
     * through the returned value.
     */
    public String getMAKAT_LINE() {
        return MAKAT_LINE;
    }

    /**
     * Stores the argument as passed, null included, with no trimming. As a result " 12" and "12"
     * are kept as different values.
     */
    public void setMAKAT_LINE(String MAKAT_LINE) {
        this.MAKAT_LINE = MAKAT_LINE;
    }

    public String getSTART_DT() {
        return START_DT;
    }

    public void setSTART_DT(String START_DT) {
        this.START_DT = START_DT;
    }

    public String getLINE_SIGN() {
        return LINE_SIGN;
    }

    public void setLINE_SIGN(String LINE_SIGN) {
        this.LINE_SIGN = LINE_SIGN;
    }

    public String getWAITING_TIME() {
        return WAITING_TIME;
    }

    public void setWAITING_TIME(String WAITING_TIME) {
        this.WAITING_TIME = WAITING_TIME;
    }

    public String getPLANNING_DURATION() {
        return PLANNING_DURATION;
    }

    public void setPLANNING_DURATION(String PLANNING_DURATION) {
        this.PLANNING_DURATION = PLANNING_DURATION;
    }

    public String getDISTANCE() {
        return DISTANCE;
    }

    public void setDISTANCE(String DISTANCE) {
        this.DISTANCE = DISTANCE;
    }

    public String getFROM_LONGITUDE() {
        return FROM_LONGITUDE;
    }

    public void setFROM_LONGITUDE(String FROM_LONGITUDE) {
        this.FROM_LONGITUDE = FROM_LONGITUDE;
    }

    public String getFROM_LATITUDE() {
        return FROM_LATITUDE;
    }

    public void setFROM_LATITUDE(String FROM_LATITUDE) {
        this.FROM_LATITUDE = FROM_LATITUDE;
    }

    public String getTO_LONGITUDE() {
        return TO_LONGITUDE;
    }

    public void setTO_LONGITUDE(String TO_LONGITUDE) {
        this.TO_LONGITUDE = TO_LONGITUDE;
    }

    public String getTO_LATITUDE() {
        return TO_LATITUDE;
    }

    public void setTO_LATITUDE(String TO_LATITUDE) {
        this.TO_LATITUDE = TO_LATITUDE;
    }

    /**
     * Each getter and setter from here on follows the same pattern: store the argument, return the
     * stored reference.
     */
    public String getLUZ() {
        return LUZ;
    }

    public void setLUZ(String LUZ) {
        this.LUZ = LUZ;
    }

    public String getSHIELD_TYPE() {
        return SHIELD_TYPE;
    }

    public void setSHIELD_TYPE(String SHIELD_TYPE) {
        this.SHIELD_TYPE = SHIELD_TYPE;
    }

    public String getNAME() {
        return NAME;
    }

    public void setNAME(String NAME) {
        this.NAME = NAME;
    }

    public String getSOURCE() {
        return SOURCE;
    }

    public void setSOURCE(String SOURCE) {
        this.SOURCE = SOURCE;
    }

    public String getDESTINATION() {
        return DESTINATION;
    }

    public void setDESTINATION(String DESTINATION) {
        this.DESTINATION = DESTINATION;
    }

    public String getSUG_AUTO() {
        return SUG_AUTO;
    }

    public void setSUG_AUTO(String SUG_AUTO) {
        this.SUG_AUTO = SUG_AUTO;
    }

    public String getPURE_SHILUT() {
        return PURE_SHILUT;
    }

    public void setPURE_SHILUT(String PURE_SHILUT) {
        this.PURE_SHILUT = PURE_SHILUT;
    }

    public String getTAG() {
        return TAG;
    }

    public void setTAG(String TAG) {
        this.TAG = TAG;
    }

    public String getCHALUFA_NUM() {
        return CHALUFA_NUM;
    }

    public void setCHALUFA_NUM(String CHALUFA_NUM) {
        this.CHALUFA_NUM = CHALUFA_NUM;
    }

    public String getDIRECTION() {
        return DIRECTION;
    }

    public void setDIRECTION(String DIRECTION) {
        this.DIRECTION = DIRECTION;
    }

    public String getMOT_GROUP_ID() {
        return MOT_GROUP_ID;
    }

    public void setMOT_GROUP_ID(String MOT_GROUP_ID) {
        this.MOT_GROUP_ID = MOT_GROUP_ID;
    }

    public String getMOT_GROUP_NAME() {
        return MOT_GROUP_NAME;
    }

    public void setMOT_GROUP_NAME(String MOT_GROUP_NAME) {
        this.MOT_GROUP_NAME = MOT_GROUP_NAME;
    }

    public String getTKUFA_KAV() {
        return TKUFA_KAV;
    }

    public void setTKUFA_KAV(String TKUFA_KAV) {
        this.TKUFA_KAV = TKUFA_KAV;
    }

    public String getTKUFA_MASLUL() {
        return TKUFA_MASLUL;
    }

    public void setTKUFA_MASLUL(String TKUFA_MASLUL) {
        this.TKUFA_MASLUL = TKUFA_MASLUL;
    }

    public String getCHALUFA_VAR() {
        return CHALUFA_VAR;
    }

    public void setCHALUFA_VAR(String CHALUFA_VAR) {
        this.CHALUFA_VAR = CHALUFA_VAR;
    }

    public String getMOT_LINE_ID() {
        return MOT_LINE_ID;
    }

    public void setMOT_LINE_ID(String MOT_LINE_ID) {
        this.MOT_LINE_ID = MOT_LINE_ID;
    }

    public String getSUB_DESTINATION() {
        return SUB_DESTINATION;
    }

    public void setSUB_DESTINATION(String SUB_DESTINATION) {
        this.SUB_DESTINATION = SUB_DESTINATION;
    }

    public String getVIA() {
        return VIA;
    }

    public void setVIA(String VIA) {
        this.VIA = VIA;
    }

    public String getGREETING_MSG() {
        return GREETING_MSG;
    }

    public void setGREETING_MSG(String GREETING_MSG) {
        this.GREETING_MSG = GREETING_MSG;
    }

    /**
     * GREETING_MSG_FROM_DT and GREETING_MSG_TO_DT are set independently. A start later than the
     * end is stored without complaint.
     */
    public String getGREETING_MSG_FROM_DT() {
        return GREETING_MSG_FROM_DT;
    }

    public void setGREETING_MSG_FROM_DT(String GREETING_MSG_FROM_DT) {
        this.GREETING_MSG_FROM_DT = GREETING_MSG_FROM_DT;
    }

    public String getGREETING_MSG_TO_DT() {
        return GREETING_MSG_TO_DT;
    }

    public void setGREETING_MSG_TO_DT(String GREETING_MSG_TO_DT) {
        this.GREETING_MSG_TO_DT = GREETING_MSG_TO_DT;
    }

    public String getSERVICE_TYPE() {
        return SERVICE_TYPE;
    }

    public void setSERVICE_TYPE(String SERVICE_TYPE) {
        this.SERVICE_TYPE = SERVICE_TYPE;
    }

    /**
     * ID fields are stored as text, so leading zeros survive. "007" comes back as "007", whereas
     * parsing it to an int would give 7.
     */
    public String getNIHUL_ID() {
        return NIHUL_ID;
    }

    public void setNIHUL_ID(String NIHUL_ID) {
        this.NIHUL_ID = NIHUL_ID;
    }

    public String getNIHUL_NAME() {
        return NIHUL_NAME;
    }

    public void setNIHUL_NAME(String NIHUL_NAME) {
        this.NIHUL_NAME = NIHUL_NAME;
    }

    public String getSUG_AUTO_NAME() {
        return SUG_AUTO_NAME;
    }

    public void setSUG_AUTO_NAME(String SUG_AUTO_NAME) {
        this.SUG_AUTO_NAME = SUG_AUTO_NAME;
    }

    public String getONATIUT_ID() {
        return ONATIUT_ID;
    }

    public void setONATIUT_ID(String ONATIUT_ID) {
        this.ONATIUT_ID = ONATIUT_ID;
    }

    public String getLINE_TYPE_ID() {
        return LINE_TYPE_ID;
    }

    public void setLINE_TYPE_ID(String LINE_TYPE_ID) {
        this.LINE_TYPE_ID = LINE_TYPE_ID;
    }

    public String getF0_CODE() {
        return F0_CODE;
    }

    /**
     * The parameter f0_CODE differs from the field F0_CODE only in case, so it does not shadow the
     * field and the bare assignment reaches the field. If the parameter were renamed F0_CODE
     * without adding this., the method would assign the parameter to itself and leave the field
     * unchanged.
     */
    public void setF0_CODE(String f0_CODE) {
        F0_CODE = f0_CODE;
    }

    public String getF1_CODE() {
        return F1_CODE;
    }

    /**
     * Uses the same case-only naming as setF0_CODE, so the same rule about renaming the parameter
     * applies.
     */
    public void setF1_CODE(String f1_CODE) {
        F1_CODE = f1_CODE;
    }

    public String getF2_CODE() {
        return F2_CODE;
    }

    /**
     * Works like setF0_CODE. The lower-case parameter keeps the unqualified assignment pointing at
     * the field.
     */
    public void setF2_CODE(String f2_CODE) {
        F2_CODE = f2_CODE;
    }

    public String getF3_CODE() {
        return F3_CODE;
    }

    /**
     * Works like setF0_CODE, with the same dependence on the parameter name differing from
     * F3_CODE.
     */
    public void setF3_CODE(String f3_CODE) {
        F3_CODE = f3_CODE;
    }

    /**
     * MOT_DIRECTION and DIRECTION are separate fields. Setting one never updates the other, so a
     * record can hold different text in each.
     */
    public String getMOT_DIRECTION() {
        return MOT_DIRECTION;
    }

    public void setMOT_DIRECTION(String MOT_DIRECTION) {
        this.MOT_DIRECTION = MOT_DIRECTION;
    }

    public String getMOT_VARIATION() {
        return MOT_VARIATION;
    }

    public void setMOT_VARIATION(String MOT_VARIATION) {
        this.MOT_VARIATION = MOT_VARIATION;
    }

    /**
     * Stored as text like every other column. A value such as "2" has no numeric meaning until a
     * caller converts it.
     */
    public String getMOT_NUM_VARIATION() {
        return MOT_NUM_VARIATION;
    }

    public void setMOT_NUM_VARIATION(String MOT_NUM_VARIATION) {
        this.MOT_NUM_VARIATION = MOT_NUM_VARIATION;
    }

    public String getLINE_DETAIL_RECORD_ID() {
        return LINE_DETAIL_RECORD_ID;
    }

    public void setLINE_DETAIL_RECORD_ID(String LINE_DETAIL_RECORD_ID) {
        this.LINE_DETAIL_RECORD_ID = LINE_DETAIL_RECORD_ID;
    }

    /**
     * MOT_DESTINATION is unrelated in code to DESTINATION and SUB_DESTINATION. Each keeps its own
     * value, and setting one leaves the others as they were.
     */
    public String getMOT_DESTINATION() {
        return MOT_DESTINATION;
    }

    public void setMOT_DESTINATION(String MOT_DESTINATION) {
        this.MOT_DESTINATION = MOT_DESTINATION;
    }

    public String getMOT_SUB_DESTINATION() {
        return MOT_SUB_DESTINATION;
    }

    public void setMOT_SUB_DESTINATION(String MOT_SUB_DESTINATION) {
        this.MOT_SUB_DESTINATION = MOT_SUB_DESTINATION;
    }

    /**
     * The destination variants below are independent of each other. Any one of them may still be
     * "" while another holds text.
     */
    public String getMOT_ENG_DESTINATION() {
        return MOT_ENG_DESTINATION;
    }

    public void setMOT_ENG_DESTINATION(String MOT_ENG_DESTINATION) {
        this.MOT_ENG_DESTINATION = MOT_ENG_DESTINATION;
    }

    public String getMOT_ENG_SUB_DESTINATION() {
        return MOT_ENG_SUB_DESTINATION;
    }

    public void setMOT_ENG_SUB_DESTINATION(String MOT_ENG_SUB_DESTINATION) {
        this.MOT_ENG_SUB_DESTINATION = MOT_ENG_SUB_DESTINATION;
    }

    /**
     * Like the other variants, this is read back exactly as it was set, with no link to
     * MOT_DESTINATION.
     */
    public String getMOT_ARB_DESTINATION() {
        return MOT_ARB_DESTINATION;
    }

    public void setMOT_ARB_DESTINATION(String MOT_ARB_DESTINATION) {
        this.MOT_ARB_DESTINATION = MOT_ARB_DESTINATION;
    }

    public String getMOT_ARB_SUB_DESTINATION() {
        return MOT_ARB_SUB_DESTINATION;
    }

    /**
     * Same store-as-given behavior as every other setter. A null argument replaces the initial ""
     * with null.
     */
    public void setMOT_ARB_SUB_DESTINATION(String MOT_ARB_SUB_DESTINATION) {
        this.MOT_ARB_SUB_DESTINATION = MOT_ARB_SUB_DESTINATION;
    }
}
