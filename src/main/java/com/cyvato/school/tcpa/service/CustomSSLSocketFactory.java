package com.cyvato.school.tcpa.service;

/**
 * The https socket factory under the name CM4allAPI imports; it is EasySSLSocketFactory.
 */
public class CustomSSLSocketFactory extends EasySSLSocketFactory {
}
