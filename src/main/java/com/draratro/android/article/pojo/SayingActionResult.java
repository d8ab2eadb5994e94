/*
 * Pairs the success flag of a saying action with its sentence.
 */
package com.draratro.android.article.pojo;

public class SayingActionResult {

  public Article.Sentence sentence;
  public boolean success;

  public SayingActionResult(boolean success, Article.Sentence sentence) {

    this.sentence = sentence;
    this.success = success;
  }
}
