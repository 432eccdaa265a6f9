package com.ixrorio.hsp;

/**
 * The outcome of an HSP call: the domain that answered, a code (0 is success) and a detail.
 */
public class HSPResult {
    private final String mDomain;
    private final int mCode;
    /**
     * The only field that can change, through setDetail.
     */
    private String mDetail;

    private HSPResult(String domain, int code, String detail) {
        mDomain = domain;
        mCode = code;
        mDetail = detail;
    }

    /**
     * The detail is "" here rather than null.
     */
    public static HSPResult getResult(String domain, int code) {
        return new HSPResult(domain, code, "");
    }

    public static HSPResult getResult(String domain, int code, String detail) {
        return new HSPResult(domain, code, detail);
    }

    public static HSPResult getSuccessResult(String domain) {
        return new HSPResult(domain, 0, "success");
    }

    /** The result a platform server's answer gives: its resultCode (0 is success) and resultMessage. */
    public static HSPResult getResult(String domain, java.util.Map<String, Object> answer) {
        int code = ((Number) answer.get("resultCode")).intValue();
        return code == 0 ? getSuccessResult(domain) : new HSPResult(domain, code, (String) answer.get("resultMessage"));
    }

    public boolean isSuccess() {
        return mCode == 0;
    }

    public int getCode() {
        return mCode;
    }

    public String getDetail() {
        return mDetail;
    }

    public void setDetail(String detail) {
        mDetail = detail;
    }

    @Override
    public String toString() {
        return "HSPResult[" + mDomain + ", " + mCode + ", " + mDetail + "]";
    }
}
