package com.minevia.android.common.web;

/**
 * The envelope every API answer comes in: {"retcode":int, "msg":String, "data":...}.
 * data is kept as its JSON text; callers parse it again.
 */
public class CommonResponse
{
    public static final int RETCODE_SUCCESS = 1;

    private int retcode;
    private String msg;
    private String data;

    public int getRetcode()
    {
        return retcode;
    }

    public void setRetcode(int retcode)
    {
        this.retcode = retcode;
    }

    public String getMsg()
    {
        return msg;
    }

    public void setMsg(String msg)
    {
        this.msg = msg;
    }

    public String getData()
    {
        return data;
    }

    public void setData(String data)
    {
        this.data = data;
    }

    public boolean isSucceed()
    {
        return retcode == RETCODE_SUCCESS;
    }
}
