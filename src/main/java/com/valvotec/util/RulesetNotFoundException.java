/*
 * Checked exception carrying a ruleset name; toString shows the name, or unknown ruleset name when
 * none was given.
 */
package com.valvotec.util;

public class RulesetNotFoundException extends Exception{
    String rulesetName;
    public RulesetNotFoundException(String ruleName){
        rulesetName= ruleName;
    }
    public RulesetNotFoundException(){
        rulesetName= null;
    }
    public String toString(){
        return "RulesetNotFoundException: "+ ((rulesetName==null)? "unknown ruleset name": rulesetName);
    }
}
