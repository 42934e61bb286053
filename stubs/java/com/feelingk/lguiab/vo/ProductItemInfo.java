// Stand-in for the U+ store library's product information, which is not rebuilt here.
package com.feelingk.lguiab.vo;

public class ProductItemInfo
{
}
