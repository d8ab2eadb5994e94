/*
 * Single entry point through which a PlayCommand is carried out.
 */
package com.au.callevex;

public interface IPlayService {

    void execCmd(PlayCommand cmd);
}
