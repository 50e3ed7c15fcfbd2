/*
 * Inherits all its behaviour from the support library FileProvider, adding or overriding nothing.
 */
package com.melvaren.scuolabook.adapter;

public class GenericFileProvider extends android.support.v4.content.FileProvider
{

}
