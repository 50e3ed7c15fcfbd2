package com.melvaren.scuolabook.adapter;

/**
 * Has no body of its own; all behaviour comes from the superclass.
 */
public class GenericFileProvider extends b.b.c.a.c_2
{

}
