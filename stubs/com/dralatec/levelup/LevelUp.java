// Stand-in for the maker's LevelUp module (not available here): its main class, which
// HighwayConfigFactory looks for on the class path. The module keeps its model under
// "dralatec.levelup.model" in KeyValueStorage and its progress as the classes in data/ read it.
package com.dralatec.levelup;

public class LevelUp {
}
