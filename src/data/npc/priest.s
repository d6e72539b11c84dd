cmp H事件 L24
jne saved
text 牧师：不好了，修女被黑暗控制了！
set H事件 L25
text 牧师：她就在天空之路尽头的密室里，快去救她。
close
halt
saved:
cmp H事件 L26
jne plain
text 牧师：你救了修女，神会保佑你。
set H事件 L27
text 牧师：深林东边的沼泽已经可以通行了。
set H事件 L28
text 牧师：深林西边的水洞里住着人马，去湖畔必须经过他。
close
halt
plain:
text 牧师：神会指引迷途的人。
close
halt
