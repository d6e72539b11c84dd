text 牧师：神会指引迷途的人。
close
halt
