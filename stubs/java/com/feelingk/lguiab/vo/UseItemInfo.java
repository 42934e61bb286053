// Stand-in for the U+ store library's item-use information, which is not rebuilt here.
package com.feelingk.lguiab.vo;

public class UseItemInfo
{
}
