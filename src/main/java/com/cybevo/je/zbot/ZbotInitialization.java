package com.cybevo.je.zbot;

/**
 * Has no fields or methods.
 */
public class ZbotInitialization {

}
