// Stand-in for the olleh market in-app library's API answer, which is not rebuilt here.
package com.kt.olleh.inapp.net;

public class Response
{
}
