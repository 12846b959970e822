/*
 * Empty class with no fields or methods; nothing in it runs.
 */
package com.cybevo.je.zbot;

public class ZbotInitialization {

}
