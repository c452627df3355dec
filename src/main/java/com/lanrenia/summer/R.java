package com.lanrenia.summer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {}
