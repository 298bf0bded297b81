package org.cocos2dx.lib;

/**
 * 文字列と属性情報を集約するデータセットです
 * 
 */
public class AttributedString {
  /** 集約対象の文字列です */
  public String text;
  /** 集約対象の属性セットです */
  public StringAttributeInfo attr;
}
