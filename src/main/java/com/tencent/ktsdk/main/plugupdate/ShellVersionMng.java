/*
 * Holds the shell's fixed version name and numeric version code.
 */
package com.tencent.ktsdk.main.plugupdate;

public class ShellVersionMng {

    /** UniSDK版本名称：2.1.1.1 */
    public static final String Shell_Version_name = "2.1.1.1";

    /** UniSDK版本号 */
    public static final int Shell_Version_Code = 111;

}
